/*
 * Runs a background Android service that drives a device-management engine. At creation it builds
 * the engine and management tree and upgrades the tree layout by version number. It also exposes
 * binder stubs for starting sessions, registering status callbacks, receiving provisioning data
 * and returning dialog results. The engine's two notify callbacks record the static session type
 * and state and fan them out to registered callbacks. They also persist restart, retry and resume
 * flags through the registry manager and schedule alarm-driven retries. Dialogs and the lock and
 * ring screens are posted as messages to mHandler on the main looper, while download resume waits
 * on a background HandlerThread. A partial wake lock is taken when a start or retry begins work
 * and released when that path ends or when waitAndStopService finishes.
 */
package com.teltario.cm;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.StatusBarManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.widget.LockPatternUtils;
import com.teltario.cm.CMClient.DMClientState;
import com.teltario.cm.asus.AsusSessionInitiator;
import com.teltario.cm.c2dm.C2DMessaging;
import com.teltario.cm.c2dm.RegC2dmIdInitiator;
import com.teltario.cm.exception.DMInvalidException;
import com.teltario.cm.fota.UnPack;
import com.teltario.cm.fumoHandler.DefaultFumoHandler;
import com.teltario.cm.handler.DefaultLawmoHandler;
import com.teltario.cm.mmi.CMMMIFactory;
import com.teltario.cm.mmi.dialog.DialogFactory;
import com.teltario.cm.util.CMLog;
import com.teltario.cm.util.CMUtils;
import com.teltario.cm.util.DMHandlerHelper;
import com.teltario.cm.util.DMHandlerHelperAsus;
import com.teltario.cm.util.DMHandlerHelperTMO;
import com.teltario.cm.util.DMHandlerHelperTelUs;
import com.teltario.cm.util.UniqueId;
import com.teltario.cm.util.WipeStoper;
import com.teltario.dm.IDMService;
import com.teltario.dm.IDMServiceStateCallback;
import com.teltario.dm.IStatusNotifyRegister;
import com.teltario.dmlib.tree.DMTree;
import com.teltario.dmlib.util.DMUtils;
import com.teltario.dmlib.vdm.DownloadDescriptor;
import com.teltario.dmlib.vdm.MmiConfirmation;
import com.teltario.dmlib.vdm.MmiObserver;
import com.teltario.dmlib.vdm.NIAMsgHandler;
import com.teltario.dmlib.vdm.SessionInitiator;
import com.teltario.dmlib.vdm.SessionStateObserver;
import com.teltario.dmlib.vdm.VdmConfig;
import com.teltario.dmlib.vdm.VdmEngine;
import com.teltario.dmlib.vdm.VdmException;
import com.teltario.dmlib.vdm.VdmLogLevel;
import com.teltario.dmlib.vdm.VdmTree;
import com.teltario.dmlib.vdm.fumo.FumoState;
import com.teltario.dmlib.vdm.fumo.VdmFumo;
import com.teltario.dmlib.vdm.fumo.VdmFumoUpdateResult;
import com.teltario.dmlib.vdm.fumo.VdmFumoUpdateResult.ResultCode;
import com.teltario.dmlib.vdm.lawmo.LawmoState;
import com.teltario.dmlib.vdm.lawmo.LawmoStatus;
import com.teltario.dmlib.vdm.lawmo.VdmLawmo;
import com.teltario.provisioning.IDmPersister;
import com.teltario.provisioning.oma.Application;

import java.util.ArrayList;

/**
 * Acts as the engine's handler for server-initiated alerts (notify with a UIMode), as a session
 * initiator whose id is "DM_SERVICE", and as the observer of session state (notify with a
 * SessionType).
 */
public class CMService extends Service implements NIAMsgHandler, SessionInitiator, SessionStateObserver {
	
	/**
	 * startEngine writes this size into the shared VdmConfig whenever the configured maximum
	 * differs.
	 */
	private static int MAX_MSG_SIZE = 3000;
	
	/**
	 * Ordinals cross the binder as resultIndex and are turned back with values()[index], so
	 * reordering these constants changes what callers mean and an index outside 0..5 throws.
	 */
	public static enum UIAlertResult {
		CHOICE_LIST_SELECTION,
		CANCEL,
		CONFIRMATION,
		DISPLAY_MSG_CLOSE,
		INPUT,
		TIMOUT
		}
	
	/**
	 * Ordinals travel in Message.arg1 to showDMDialog and on to DialogFactory.createDMDialog, so
	 * the constant order is part of that protocol.
	 */
	public static enum DialogId { 
	    CONFIRM_DOWNLOAD,
	    CONFIRM_UPDATE,
	    UI_ALERT_DISPLAY,
	    UI_ALERT_CONFIRM,
	    UI_ALERT_SINGLE_CHOICE,
	    UI_ALERT_MULTIPLE_CHOICE,
	    UI_ALERT_INPUT,
	    UI_ALERT_TIME_INPUT,
	    UI_ALERT_DATE_INPUT,	    
	    UI_ALERT_FIRMWARE_UPGRADE_FAIL
	} 
	
	private VdmEngine mEngine;	
	/**
	 * Set through setDLDescriptor and handed to dialogs through the callback binder's
	 * getDLDescriptor.
	 */
	private RBDownloadDescriptor mDownDescriptor;
	
	private VdmFumo mFumo;
	private VdmLawmo mLawmo;
	/**
	 * Created in startEngine; SNRegister adds and removes entries, execStateCallback walks it, and
	 * waitAndStopService stops the service only while it is empty.
	 */
	private ArrayList<IDMServiceStateCallback> mStateCbList;

	private boolean mIsNeedEnablePost = true;
	private final int mPostLimit = 3;
	/**
	 * Remaining postpones, recomputed in showDMDialog as mPostLimit minus the stored postpone
	 * count; with a limit of 3 and one earlier postpone it becomes 2.
	 */
	private int mPostQuota = 0;
	/**
	 * Not reference counted, so one release undoes any number of acquires; null means no lock is
	 * held, and each acquire site checks for null first.
	 */
	private PowerManager.WakeLock mWakelock;
	private NotificationManager notifyMgr;
	private Notification dmSSNotify;
		
	private UIAlertParaDescriptor mUIAlertParaDescriptor;
	private MmiConfirmation.ConfirmCommand mDefaultConfirmResult;
	private VdmTree mTree;
	private LockPatternUtils mLockPatternUtils;
	private Dialog mLockScreen;
	private Dialog mRingScreen;
	private KeyguardManager.KeyguardLock mKeylock;
	private KeyguardManager mKeyguardManager;
	private final CMSystemService mBinder = new CMSystemService(); 
	private final SNRegister mSNBinder = new SNRegister();
	private final DmPersister mDmPersisterBinder = new DmPersister();
	private final MmiCallBackService mMmiCallBackBinder = new MmiCallBackService();
	private CMMMIFactory mMMIFactory;
	private MmiObserver mMmiObserver;
	private DialogFactory mDialFactory;
	private CMCRegistryManager mRegMgr;
	/**
	 * Battery percentage from the last ACTION_BATTERY_CHANGED broadcast; it stays -1 until the
	 * first broadcast, so checkBatteryStatus fails before then.
	 */
	private int mBatteryState = -1;
	/**
	 * Persisted through the registry manager; while true, the battery receiver reopens the
	 * confirm-update flow once the level reaches 50 and waitAndStopService leaves the service
	 * running.
	 */
	private boolean mbBatteryNotEnough = false;
	private int mACPowerState;
	/**
	 * Keeps showConfirmUpdateUI from posting the confirm-update dialog twice; doInstall and
	 * doPostpone clear it.
	 */
	private boolean mIsShowConfirmUpdate = false;
	/**
	 * Passed as Message.arg2 with the confirm-download and client alert dialogs and forwarded to
	 * showDMDialog as pSaveInstanceMagic.
	 */
	private final int SAVE_DIALOG_INSTANCE = 2336;
	/**
	 * Static, so every instance shares the last state; -1 means no session has been reported, and
	 * the value goes back to -1 when the last status callback unregisters.
	 */
	private static int mCurrentSessionType = -1;
	private static int mCurrentSessionState = -1;
	
	/**
	 * Runs on the "vDMResumeHandler" background thread made in onCreate, so its polling loops do
	 * not block the main looper.
	 */
	private Handler mResumeHandler;
	private Looper mResumeLooper;
	private RetryBroadcastReceiver mRetryReceiver = new RetryBroadcastReceiver();
	/**
	 * True while a download resume is in flight; notify clears it when a download completes or
	 * aborts, or when a DM session aborts while a resume is pending.
	 */
	private boolean mIsDLResuming = false;
	
	CMDownloadProgress mDLProgress;
	DefaultFumoHandler mFumoHandler;
	DefaultLawmoHandler mLawmoHandler;
	public ConnectivityStateReceiver mConnectivityStateReceiver = new ConnectivityStateReceiver();
	private Ringtone mRingtone;
	private SoundPool mSoundPool;
	/**
	 * -1 means no fallback sound is loaded, which ringStatus and waitAndStopService read as "not
	 * ringing through SoundPool".
	 */
	private int mSoundId = -1;
	private int mStreamId;
	
	/**
	 * The unlock button opens the password dialog as a system alert window, since a service has no
	 * activity window to attach it to.
	 */
	class LockScreenButListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.unlock_but: {
				AlertDialog dialog = getDialog();
				dialog.getWindow().setType(LayoutParams.TYPE_SYSTEM_ALERT);
				dialog.show();
				break;
			}
			}
		}
	}
	
	
	/**
	 * Both the stop button and a back-key cancel go through userDismissRingDialog, so either one
	 * stops the ring and reports to the server.
	 */
	class RingScreenButtonListener implements DialogInterface.OnCancelListener,View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.unring_button:
				userDismissRingDialog();
				break;
			}
		}
		@Override
		public void onCancel(DialogInterface dialog) {
			userDismissRingDialog();
		}
	}
	
	/**
	 * Binder stub that onBind returns for the IStatusNotifyRegister action.
	 */
	class SNRegister extends IStatusNotifyRegister.Stub{
		
		@Override
		public void registerStateCallback(IDMServiceStateCallback cb) {
			if( cb != null ){
				CMLog.logD("CMService", "registerStateCallback(IDMServiceStateCallback cb)");
				mStateCbList.add(cb);
				// A new callback at once receives the current type and state, which is -1 and -1
				// when no session has been seen.
				execStateCallback(mCurrentSessionType, mCurrentSessionState);
			}
		}
		@Override
		public void unregisterStateCallback(IDMServiceStateCallback cb) {
			if ( cb != null ){
				// a remote caller's callback is a new proxy on each call, so its binder tells which one to drop
				for( int i = mStateCbList.size() - 1; i >= 0; i-- ){
					if( mStateCbList.get(i).asBinder() == cb.asBinder() )
						mStateCbList.remove(i);
				}
				if ( mStateCbList.size() == 0 )
				{
					// With no listener left, the cached state is reset; doDMSession then no longer
					// sees STARTED and will start a new session.
					mCurrentSessionType = -1;
					mCurrentSessionState = -1;
				}
			}
		}
		@Override
		public void cancelDMSession() {
			doCancelDMSession(ResultCode.DOWNLOAD_CANCELED);
		}
		@Override
		public void destoryEngine() throws RemoteException {
			CMLog.logD(this, "destoryEngine() in");
			if(mEngine != null){
				while(!mEngine.isIdle()){
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				mRetryReceiver.cancelRetryAlarm();
				CMService.this.destroyEngine();
				stopSelf();
			}
			CMLog.logD(this, "destoryEngine() out");
		}
	}
	
	/**
	 * Binder stub returned for the IDmPersister action; it writes a provisioning Application into
	 * the tree and then starts a session.
	 */
	class DmPersister extends IDmPersister.Stub{

		@Override
		public void setDMProvisioning(Application app) {
			ProvisioningDM provDM = new ProvisioningDM(CMService.this, mTree, mRegMgr);
			try {
				provDM.echoApplication(app);
				provDM.writeToTree(app);
				// The session starts 8 seconds after the tree write, and any exception from the
				// write, the wait or doDMSession is only printed.
				Thread.sleep(8000);	
				mBinder.doDMSession();
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		}
		
	}
	
	/**
	 * Handed to DialogFactory in showDMDialog so that dialog code can call back into this service;
	 * each method forwards to the outer instance.
	 */
	class MmiCallBackService extends IMmiCallback.Stub
	{	
		private CMService mService = CMService.this;
		@Override
		public void notifyUIAlertDialogResult(int pEventId, int pBitflags,
				boolean pConfirmed, String pUserInput) throws RemoteException {
			mService.notifyUIAlertDialogResult(pEventId, pBitflags, pConfirmed, pUserInput);
		}

		@Override
		public RBDownloadDescriptor getDLDescriptor() throws RemoteException {
			return mService.getDLDescriptor();
		}

		@Override
		public void doDownload() throws RemoteException {
			mService.doDownload();
		}

		@Override
		public void doCancelDMSession(int resultCode)
				throws RemoteException {
			// The int code is mapped back to a ResultCode; an unknown code yields null and is only
			// logged, with no cancel.
			ResultCode result = ResultCode.getFumoResult(resultCode);
			if(result != null)
				mService.doCancelDMSession(result);
			else
				CMLog.logE(this,"No such Error code: " + resultCode);
		}

		@Override
		public void prepareDLNotification(boolean notifyUser)
				throws RemoteException {
			mService.prepareDLNotification(notifyUser);			
		}

		@Override
		public void doInstall() throws RemoteException {
			mService.doInstall();
		}

		@Override
		public void doPostpone() throws RemoteException {
			mService.doPostpone();
		}

		@Override
		public UIAlertParaDescriptor getUIAlertParaDescriptor()
				throws RemoteException {
			return mService.getUIAlertParaDescriptor();
		}
		
	}
	
	/**
	 * Binder stub that onBind returns for the IDMService action; onStartCommand and the retry
	 * receiver also call it in-process.
	 */
	class CMSystemService extends IDMService.Stub  {
		
		@Override
        public void doDMSession()throws RemoteException
        {	
			// Clears the boot-completed delay flag that onStartCommand stores when it defers a
			// boot-time session.
			CMService.this.mRegMgr.setBootCompletedDelay(false);
			
            if(CMService.this.mRegMgr == null)
			{
	            CMService.this.mRegMgr = CMCRegistryManager.getInstance(CMService.this);
			}
			
            // The persisted client state picks the path: a pending confirm update posts that
            // dialog, a pending confirm download shows its UI, and only otherwise is a session
            // resumed or started.
            if(CMService.this.mRegMgr.getState() == DMClientState.CONFIRM_UPDATE_DIALOG)
			{
				Message msg = new Message();
				msg.what = CMService.ShowConfirmDialog;
				msg.arg1 = CMService.DialogId.CONFIRM_UPDATE.ordinal();
				sendMessage( msg );
			} else if(CMService.this.mRegMgr.getState() == DMClientState.CONFIRM_DOWNLOAD_DIALOG){
				showConfirmDownloadUI();
			} else
            {
				CMLog.logD(this.getClass().getSimpleName(), "triggerDMSession().......");
	            // An interrupted download is resumed on the background handler (message 1000)
	            // instead of opening a new DM session.
	            if(mFumoHandler.getDLResume()){
					CMLog.logD("CMService", "do Downalod resume.");
	                mResumeHandler.sendEmptyMessage(1000);
	            }else{
	                // Skipped while the last reported state is STARTED, so two sessions do not
	                // overlap.
	                if(CMService.mCurrentSessionState != SessionState.STARTED.ordinal())
	                {
	                	// A session is about to run now, so a pending retry alarm would only
	                	// duplicate it.
	                	CMService.this.mRetryReceiver.cancelRetryAlarm();
	                	try
	                    {
	                    	// prepareDMSession registers the tree handlers and returns true when
	                    	// it has started an unlock report session; only otherwise is a plain
	                    	// DM session triggered with all arguments null.
	                    	if( !CMService.this.prepareDMSession() )
	                    	{ 
	                    		CMService.this.mEngine.triggerDMSession(null, null, null, null);
	                    	}
	                    }catch( VdmException ex ){
	                    	ex.printStackTrace();
	                    }catch (NullPointerException e) {
							e.printStackTrace();
							CMLog.logE("CMService", "doDMSession() gets a NullPointerException!!");
						}catch( Exception e ) {
							CMLog.logE("CMService", "doDMSession() gets an Exception!!");
						}
	                 }else{
	                	 CMLog.logD(this,"lib is processing another job");
	                 }
	             }
             }
        }
		
		@Override
		public void showConfirmUpdateDialog(boolean clearNotification) throws RemoteException {
			// When asked, the download progress notification is removed before the confirm-update
			// UI is shown.
			if(clearNotification)
			{
				CMLog.logD(this, "clear notify");
				CMService.this.mDLProgress.cancelProgressNotification();
			}
			CMService.this.showConfirmUpdateUI();
		}
		
		@Override
		public void doProvision(byte[] dmProfile) throws RemoteException {
			
		}
		
		@Override
		public void doCIDMSession() throws RemoteException {
			CMLog.logD(this.getClass().getSimpleName(), "trigger User-Initiated DMSession().......");
			if(!CMConfig.isAllowCIDMSession()){
				CMLog.logE(this, "Not Allow User Initiate DM Session");
				throw new RemoteException();
			}
			if(CMService.mCurrentSessionState != SessionState.STARTED.ordinal())
			{
				try {
					CMService.this.mRetryReceiver.cancelRetryAlarm();
					CMService.this.prepareDMSession();
					// Unlike doDMSession, the FUMO session starts even when prepareDMSession has
					// already started an unlock report session.
					mFumo.triggerSession(null, VdmFumo.ClientType.USER); 
				} catch (VdmException ex) {
					CMLog.logE(this.getClass().getSimpleName(), String.valueOf(ex.getError()));
				}
			}
		}
		
		/**
		 * Called from onStartCommand for a registration-id intent; unlike doDMSession it neither
		 * cancels the retry alarm nor checks for a running session.
		 */
		public void doC2dmIDSession(String googleId, String id, String appName, SessionInitiator initiator){
			
			CMService.this.prepareDMSession();
			CMService.this.mEngine.triggerC2dmIDSession(googleId, id, appName, "1", initiator);
		}
		
		/**
		 * Called from onStartCommand with an AsusSessionInitiator; notify later routes this
		 * session's state to that initiator instead of the numeric callbacks.
		 */
		public void doAsusIDSession(String id, String appName, SessionInitiator initiator){
			
			CMService.this.prepareDMSession();
			CMService.this.mEngine.triggerAsusSession(id, appName, initiator);
		}
		
		/**
		 * Runs a server-initiated session from raw notification bytes, with this service as both
		 * alert handler and initiator.
		 */
		public void doNIDMSession( byte[] msg )throws RemoteException
		{
			CMService.this.mRetryReceiver.cancelRetryAlarm();
			try
			{
				CMService.this.prepareDMSession();
				CMService.this.mEngine.triggerNIADmSession(msg, CMService.this, CMService.this);
			}catch( VdmException e )
			{
				// No session will start to end the wake lock's path, so it is released here.
				releaseWakelock();
				e.printStackTrace();
				
			}
		}

		@Override
		public void setDMEngineDebugable(boolean isdebug)throws RemoteException {
			// The flag is persisted so that startEngine applies DEBUG again after a restart;
			// turning it off selects INFO, not the ERROR level startEngine uses.
			CMService.this.mRegMgr.setDMDebugable(isdebug);
			if(isdebug)
				CMService.this.mEngine.setDefaultLogLevel(VdmLogLevel.DEBUG);
			else
				CMService.this.mEngine.setDefaultLogLevel(VdmLogLevel.INFO);
		}
		
		/**
		 * Only sets a flag; notify posts ShowLockScreen when the current DM session completes.
		 */
		public void showLockScreen() throws RemoteException {
			CMService.this.lockDevice = true;
		}

		public void doGoogleParentAccountSession(String googleId, String id, String appName, SessionInitiator initiator) {
			CMService.this.prepareDMSession();
			CMService.this.mEngine.triggerGoogleParentIdSession(googleId, id, appName, "1", initiator);
		}

		public void doAsusParentAccountSession(String id, String appName, SessionInitiator initiator) {
			CMService.this.prepareDMSession();
			CMService.this.mEngine.triggerAsusParentIdSession(id, appName, initiator);
		}
	}
	/**
	 * Message codes for mHandler; they must stay distinct from one another, while the resume
	 * handler uses its own code 1000 on a separate Handler.
	 */
	private static final int ShowLockScreen = 9;
	private static final int ShowNIDMDLCDialog = 6;
	private static final int ShowConfirmDialog = 5;
	private static final int ShowDownloadProgress = 3;
	private static final int UnlockScreen = 10;
	private static final int waitStopService = 7;
	private static final int cancelRing = 12;
	/**
	 * Wipe and lock requested during a session are held here and carried out by notify when the DM
	 * session completes.
	 */
	private boolean wipeData = false;
	private boolean lockDevice = false;

	/**
	 * Created with no looper argument while the service is built, so it runs on the main looper
	 * where the dialogs and windows are made.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message pMsg) {
			super.handleMessage(pMsg);
			switch (pMsg.what) {
			case ShowDownloadProgress:
				mDLProgress.execDownloadProgressCallback(
								pMsg.arg1, pMsg.arg2);
				break;

			case ShowConfirmDialog:	
				CMLog.logD(CMService.this.getClass().getSimpleName(), "case SHOW_DIALOG of hanldMessage()");
				// Confirm dialogs pass a null observer, and showDMDialog only replaces
				// mMmiObserver when it is given one that is not null, so neither branch changes
				// the stored observer.
				if( pMsg.arg1 == CMService.DialogId.CONFIRM_DOWNLOAD.ordinal() ||
					pMsg.arg1 == CMService.DialogId.CONFIRM_UPDATE.ordinal() )
					CMService.this.showDMDialog( pMsg.arg1, null, pMsg.arg2 );
				else
					CMService.this.showDMDialog( pMsg.arg1, CMService.this.mMmiObserver, pMsg.arg2); 
				break;
				
			case ShowNIDMDLCDialog:
				showNIDMDLCDialog();
				break;
				
			case waitStopService:
				waitAndStopService();
				break;
				
			case ShowLockScreen:
				lockDevice();
				break;
				
			case UnlockScreen:
				unlockDevice();
				break;
			case cancelRing:
				ringStatus(false);
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * A delay in milliseconds that setAlarmService adds to the current wall-clock time.
	 */
	public int getPostponeTime(){
		CMLog.logD(this, "getPostponeTime: ");
		return mRegMgr.getPostponeTime();
	}
	
	public void cancelProgressNotification(){
		mDLProgress.cancelProgressNotification();
	}
	
	/**
	 * After the download notification is posted the flow waits for the user, so the wake lock is
	 * released.
	 */
	public void prepareDLNotification(boolean notifyUser){
		
		CMDLNotification.createNotification(this,notifyUser);
		releaseWakelock();
	}	
	
	/**
	 * Starting saves the ringer mode and volume in the registry and forces maximum ring volume;
	 * stopping restores both and resets the saved values to NO_RING_VOLUME_PREFS.
	 */
	public void ringStatus(boolean start){
		if(start){
			
			// A running ring is stopped first so its saved volume is restored; otherwise the
			// maximum volume it set would be saved as the user's volume.
			if(mRingtone!=null&&mRingtone.isPlaying() || mSoundPool!=null&&mSoundId!=-1)
				ringStatus(false);
			
			Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			// The whole start path, including the dialog and the auto-stop timer, runs only when a
			// default ringtone URI exists; if getRingtone then returns null, SoundPool is used
			// instead.
			if (uri != null) {
				mRingtone = RingtoneManager.getRingtone(this, uri);
			
			show_Ringdialog();
			
			AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			int volume = 0;
			int mode = am.getRingerMode();
			// The original mode is saved only when it has to change, so the stop path restores a
			// mode only when one was saved.
			if (am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL ) {
				am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
				mRegMgr.setRingMode(mode);
			}
			volume = am.getStreamVolume(AudioManager.STREAM_RING);
			mRegMgr.setRingVolume(volume);
			am.setStreamVolume(AudioManager.STREAM_RING, am.getStreamMaxVolume(AudioManager.STREAM_RING),0);
			
			
			if(mRingtone != null) {
				switchToOwner();
				mRingtone.play();
				CMLog.logD(this, "ring.play();");
			} else {
				// Fallback that loops the bundled sound forever (loop -1) once the asynchronous
				// load reports status 0; it plays until stopped.
				mSoundPool = new SoundPool(4, AudioManager.STREAM_RING, 0);
				CMLog.logD(this, "mRingtone is null can't ring.");
				mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
					public void onLoadComplete(SoundPool sp, int sampleID, int status) {
						if(status == 0){
							CMLog.logD(this, "sampleId: " + sampleID);
							mStreamId = sp.play(sampleID, (float)0.99, (float)0.99, 0, -1, 1.0f);
							CMLog.logD(this, "soundpoll.play();");
						} else {
							CMLog.logD(this, "load soundpoll failed");
						}
					}
				});
				mSoundId = mSoundPool.load(this, R.raw.beatplucker, 1);
				CMLog.logD(this, "mSoundId: " + mSoundId);
			}
			Message msg = new Message();
			msg.what = cancelRing;
			// Auto-stop after 300000 ms, which is 5 minutes, by posting cancelRing to mHandler.
			mHandler.sendMessageDelayed(msg, 300000);
			CMLog.logD(this, "delay 300s");
			}
		}else{
			// Restoring happens only when a ring was started; the ring dialog is dismissed either
			// way.
			if(mRingtone != null || mSoundPool != null){
				
				AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				CMLog.logD(this, "ring.stop();");
				
				if(mRingtone!=null&&mRingtone.isPlaying()) 
					mRingtone.stop();
				else if(mSoundPool!=null&&mSoundId!=-1){
				    mSoundPool.stop(mStreamId);
				    mSoundPool.unload(mSoundId);
				}
				
				if(mRegMgr.getRingVolume()!= CMCRegistryManager.NO_RING_VOLUME_PREFS){
					am.setStreamVolume(AudioManager.STREAM_RING, mRegMgr.getRingVolume(), 0);
					// Resetting to the sentinel stops a later stop call from restoring the volume
					// a second time.
					mRegMgr.setRingVolume(CMCRegistryManager.NO_RING_VOLUME_PREFS);
				}
				int ringMode = mRegMgr.getRingMode();
				if(ringMode != CMCRegistryManager.NO_RING_VOLUME_PREFS){
					am.setRingerMode(ringMode);
					mRegMgr.setRingMode(CMCRegistryManager.NO_RING_VOLUME_PREFS);
				}
				// A manual stop drops the pending 5-minute auto-stop.
				mHandler.removeMessages(cancelRing);
				mRingtone = null;
				mSoundPool = null;
				mSoundId = -1;
			}
			dismissRingdialog();
		}
	}
	
	/**
	 * Replaces any ring dialog already showing; the full-screen dialog uses a system alert window
	 * because a service has no activity token.
	 */
	public void show_Ringdialog(){
		RingScreenButtonListener buttonListener = new RingScreenButtonListener();
		dismissRingdialog();
		mRingScreen = new Dialog(this, android.R.style.Theme_NoTitleBar_Fullscreen);
		mRingScreen.setContentView(R.layout.ring);
		mRingScreen.setCancelable(true);
		mRingScreen.setOnCancelListener(buttonListener);
		Button btn = (Button)mRingScreen.findViewById(R.id.unring_button);
		btn.setOnClickListener(buttonListener);
		mRingScreen.getWindow().setType(LayoutParams.TYPE_SYSTEM_ALERT);
		mRingScreen.show();
	}
	
	public void dismissRingdialog(){
		// The field is cleared only when the dialog was showing, so a dialog already hidden stays
		// referenced.
		if(mRingScreen!=null && mRingScreen.isShowing()){
			mRingScreen.dismiss();
			mRingScreen = null;
		}

	}
	
	public void userDismissRingDialog() {
		ringStatus(false);
		// Reports the ring as finished to the server through a report session on ./Ring/Status
		// with code 200.
		mEngine.triggerReportSession("./Ring/Status", 200, null, "urn:oma:at:ringmo:1.0:OperationComplete", null, null);
	}
	
	/**
	 * Brings the owner user to the foreground before the ring plays and before the lock screen is
	 * shown.
	 */
	private void switchToOwner(){
		ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		am.switchUser(UserHandle.USER_OWNER);
	}
	public void showBatteryNotEnoughUI()
	{
		CMLog.logD(this, "showConfirmUpdateUI() battery < 50% wait");
		mbBatteryNotEnough = true;
		// Persisting the flag keeps the battery receiver waiting for 50% across a service restart.
		mRegMgr.setBatteryNotEnoughFlag( mbBatteryNotEnough );
		
		showClientAlertDialog(CMService.this.getString(R.string.low_battery_warning),
								CMService.this.getString(R.string.low_battery_title),
								CMService.this.getString(android.R.string.ok));
	}
	
	public void showConfirmUpdateUI()
	{
		// The confirm-update dialog needs the same battery level as the update itself; otherwise
		// the low-battery alert is shown and the battery receiver retries later.
		if( !checkBatteryStatus() )
		{
			showBatteryNotEnoughUI();
		}else{
			Message msg = new Message();
			msg.what = CMService.ShowConfirmDialog;
			msg.arg1 = CMService.DialogId.CONFIRM_UPDATE.ordinal();
			if(!mIsShowConfirmUpdate){
				CMUtils.waitforCall();
				sendMessage( msg );
				mIsShowConfirmUpdate = true;
			}
		}
		
	}
		
	/**
	 * Gets the update ready, then hands off to do_update. Disk space is checked against the stored
	 * download size, updates and cache are cleared once if it is short, and battery is checked
	 * afterwards. It returns OUT_OF_MEMORY_FOR_UPDATE when space is still short and NOT_ACCEPTABLE
	 * when battery is low.
	 */
	public VdmFumoUpdateResult.ResultCode update_Process(String updatePath)
	{
		VdmFumoUpdateResult.ResultCode cRstCode;	
		// Check free space 
		boolean bFreeDiskSpace = true;
		if (!CMUtils.isEnoughDiskSpaceToDownload(mFumoHandler.getDLTotalSize()))
		{
			// try to free disk space
			UnPack.deleteUpdates();
			CMUtils.clearCache();
			if (!CMUtils.isEnoughDiskSpaceToDownload(mFumoHandler.getDLTotalSize()))
			{
				bFreeDiskSpace = false;
			}
		}
		if (bFreeDiskSpace)
		{
			if( !checkBatteryStatus() )
			{
				// not enough battery
				showBatteryNotEnoughUI();
				cRstCode = ResultCode.NOT_ACCEPTABLE;
			}
			else {
				// Marks the upgrade as DM-driven before do_update broadcasts the reboot request.
				mRegMgr.setUpgradeFromDM( true );
				cRstCode = do_update(updatePath);
				CMNotification.clearNotification(this);
			}
		}		
		else
		{			
			showClientAlertDialog(CMService.this.getString(R.string.out_of_mem_warning));
			cRstCode = VdmFumoUpdateResult.ResultCode.OUT_OF_MEMORY_FOR_UPDATE;
		}
	
		CMLog.logE(this, "executeUpdate: " + cRstCode);
		return cRstCode;
	}
	
	
	/**
	 * The try wraps the whole loop, so a RemoteException from one callback ends delivery of this
	 * update to the callbacks after it.
	 */
	private void execStateCallback(int type, int state){
	    try{
	    	CMLog.logD(this.getClass().getSimpleName(), "type=" + type +
        			", state=" + state);
		    for( int i = 0; i < mStateCbList.size(); i++ ){
		    	mStateCbList.get(i).stateChange(type, state);
		    }
	    }catch(RemoteException e){
	    	e.printStackTrace();
	    }
	}
	
	/**
	 * Same fan-out as the numeric variant, but sends a free-text status through notifyStatus.
	 */
	private void execStateCallback(String msg){
		try{
			CMLog.logD(this.getClass().getSimpleName(), "state=" + msg);
			for( int i = 0; i < mStateCbList.size(); i++ ){
				mStateCbList.get(i).notifyStatus(msg);
			}
		}catch(RemoteException e){
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		IBinder binder = null;
		
		if(UserHandle.myUserId()!=UserHandle.USER_OWNER){
			stopSelf();
		}else if(mRegMgr.getCurrentTree()==-1){
			CMLog.logD(this, "no tree file return @ onBind()");
			stopSelf();
		} else if (IDMService.class.getName().equals(intent.getAction())) {
			binder = mBinder;
		} else if (IStatusNotifyRegister.class.getName().equals(intent.getAction())) {
			binder = mSNBinder;
		} else if (IDmPersister.class.getName().equals(intent.getAction())) {
			CMLog.logD(this, "return me");
			binder = mDmPersisterBinder;
		}
		return binder;
	}
 	
	/**
	 * For the owner user only: it creates the tree if missing, registers the receivers, starts the
	 * engine, upgrades the tree, starts the resume thread and schedules a restart for an
	 * interrupted session.
	 */
	public void onCreate() {
		
		if(UserHandle.myUserId()!=UserHandle.USER_OWNER){
			stopSelf();
		} else {
			CMLog.logD(this, "=================== " + this.getClass().getSimpleName() + " onCreate() ===================");
			
			mLockPatternUtils = new LockPatternUtils(this);
			mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			mRegMgr = CMCRegistryManager.getInstance(this);
			
			
			// if no tree file, create tree
			CMLog.logD(this, "check current tree");
			// With no tree, a unique id is required to build one; the new tree is marked version 4
			// so that none of the upgrade steps below run.
			if(mRegMgr.getCurrentTree() == -1){
				if(UniqueId.getInstance(this).getId()==null){
					CMLog.logE(this, "id is null return @ onCreate()");
					stopSelf();
					return;
				}
				CMLog.logD(this, "create tree");
				CMUtils.createDMTreeFile(this);
				mRegMgr.setTreeVersion(4);
			}
			registerReceiver(mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			registerReceiver(mRetryReceiver, 
					new IntentFilter(
							"com.teltario.cm.CMService.RetryBroadcastReceiver.retry"));
	
			registerReceiver(mConnectivityStateReceiver,
					new IntentFilter(
							ConnectivityManager.CONNECTIVITY_ACTION));
			// startEngine sets mTree, which the upgrade steps below write to.
			startEngine();
			
			int currentVersion = mRegMgr.getTreeVersion();
			int updateVersion = 4;
			CMLog.logD(CMService.class.getSimpleName(), "currentVersion= " + currentVersion + " targetVersion= " + updateVersion);
			// Each step runs when the stored version is below its number, so a version-2 tree
			// gains the SimSecure and ParentControl nodes. A failed step is only logged and the
			// version still becomes 4.
			if(currentVersion<updateVersion){
				if(currentVersion<1) {
					try {
						mTree.addInteriorNode("./AppLockReset", null);
						mTree.addLeafNode("./AppLockReset/State", null, "exce", "0".getBytes());
						mTree.addLeafNode("./AppLockReset/AppName", "chr", "replace", "app".getBytes());
				    } catch (VdmException vdme) {
				    	CMLog.logD(this, "Tree update failed!");
				    }
				}
				if(currentVersion<2){
					CMLog.logD(CMService.class.getSimpleName(), "register c2dm");
					registerC2DM();
				}
				if(currentVersion<3){
					try{
						mTree.addInteriorNode("./SimSecure", null);
						mTree.addLeafNode("./SimSecure/Target", "chr", "replace", "sim".getBytes());
						mTree.addLeafNode("./SimSecure/Msg", "chr", "replace", "sim".getBytes());
						mTree.addLeafNode("./SimSecure/SimHost", "chr", "replace", "sim".getBytes());
					} catch(VdmException vdme) {
						CMLog.logD(this, "Tree update failed!");
					}
				}
				
				if(currentVersion<4){
					try{
						mTree.addInteriorNode("./ParentControl", null);
						mTree.addLeafNode("./ParentControl/SyncData", null, null, "0".getBytes());
						mTree.addLeafNode("./ParentControl/addData", "chr", null, "ORI".getBytes());
					} catch(VdmException vdme) {
						CMLog.logD(this, "Tree update failed!");
					}
				}
				
				try {
					mTree.writeToPersistentStorage();
				} catch (VdmException e1) {
					e1.printStackTrace();
				}
				CMLog.logD(CMService.class.getSimpleName(), "set current version" + updateVersion);
				mRegMgr.setTreeVersion(updateVersion);
			}
			
			
			// Background thread for download resume, so its sleep-polling never blocks the main
			// looper.
			HandlerThread ht = new HandlerThread("vDMResumeHandler", Process.THREAD_PRIORITY_BACKGROUND);
			ht.start();
			mResumeLooper = ht.getLooper();
			mResumeHandler = new Handler(mResumeLooper) 
			{
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 1000:
						// Waits, polling every 100 ms, until a resume already in flight is cleared
						// by notify.
						while(mIsDLResuming)
						{
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						// The engine accepts one session at a time, so the resume waits for it to
						// become idle, polling every 3 seconds.
						while (!mEngine.isIdle()){
							try {
								Thread.sleep(3000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						// The flag is checked again after waiting; if the download was cancelled
						// meanwhile, queued resume requests are dropped.
						if(mFumoHandler.getDLResume()){
							mIsDLResuming = true;
				            mFumoHandler.readDLTotalSizefromReg();
				            mFumoHandler.readPackagePriorityfromReg();
				            try {
				            	mFumo.resumeDLSession();
				            } catch (VdmException e) {
				            	e.printStackTrace();
				            }
						}else{
							mResumeHandler.removeMessages(1000);
						}
					break;
					
					default:
						break;
					
					}
				}
			};
			
			// When a DM or DL session was running as the process went down, the service is
			// restarted 5 seconds later. It uses the same PendingIntent that onStartCommand
			// cancels.
			if(mRegMgr.getStartDMDLSession()){              
            	AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        		Intent postIntent = new Intent( getApplicationContext(), CMService.class);
        		PendingIntent pendIntent = PendingIntent.getService(getApplicationContext(), 0, postIntent, 0);
        		alarm.cancel(pendIntent);
            	 
            	long nextPostTime = System.currentTimeMillis() + 5*1000; // 5 sec
           
 				CMLog.logD(this, "===== Coredump setAlarmService " + nextPostTime);
 				alarm.set(AlarmManager.RTC_WAKEUP, nextPostTime, pendIntent);
			}
		}
	}
	
	/**
	 * Registers for push messages with a fixed sender account; it runs only while the tree is
	 * being upgraded from below version 2.
	 */
	private void registerC2DM(){
		CMLog.logD(CMService.class.getSimpleName(), "===== registerC2DM");
		C2DMessaging.register(CMService.this, "c2dm.sender@mail.example");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(UserHandle.myUserId()!=UserHandle.USER_OWNER){
			return START_NOT_STICKY;
		}

		
		CMLog.logD(this, "=================== " + this.getClass().getSimpleName() + " onStartCommand() ===================");
		
		boolean bStartDMSession = false;
		boolean bDelay          = false;
			
			
		// if no tree file, return
		if(mRegMgr.getCurrentTree() == -1){
			CMLog.logE(this, "no tree file return @ onStartCommand()");
			stopSelf();
			return START_NOT_STICKY;
		}
		
		AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		Intent postIntent = new Intent( getApplicationContext(), CMService.class);
		PendingIntent pendIntent = PendingIntent.getService(getApplicationContext(), 0, postIntent, 0);
		// This start handles whatever the restart or postpone alarm would have done, so that alarm
		// is cancelled.
		alarm.cancel(pendIntent);
		
		
		PowerManager pm = (PowerManager) CMService.this.getSystemService(Context.POWER_SERVICE);
			
		// Acquired once per start; every path below either releases it or leaves it for a session
		// path that releases it later.
		if(mWakelock == null){
			mWakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DMService");
			mWakelock.setReferenceCounted(false);
			mWakelock.acquire();
			CMLog.logD(this, "===== acquire wake_lock");
		}
		
		if (intent != null
				&& "com.teltario.dm.DMService.sendRegID".equals(intent.getAction()) ) 
		{
			CMLog.logD(this.getClass().getSimpleName(), "===== doC2dmIDSession =====");
			String id = intent.getStringExtra("registration_id");
			String appName = intent.getStringExtra("registration_app_name");
			String googleId = intent.getStringExtra("registration_google_id");
			// At least one of the two ids is needed to open a registration session; with neither
			// there is nothing to do.
			if(id == null && googleId == null)
				releaseWakelock();
			else
				mBinder.doC2dmIDSession(googleId, id, appName, new RegC2dmIdInitiator());
			
			return START_STICKY;
		}
		
		if (intent != null
				&& "com.teltario.cm.CMService.sendAsusID".equals(intent.getAction()) ) 
		{
			CMLog.logD(this.getClass().getSimpleName(), "===== doAsusDSession =====");
			String id = intent.getStringExtra("vibe_id");
			String appName = intent.getStringExtra("registration_app_name");
			if(id != null)
				mBinder.doAsusIDSession(id, appName, new AsusSessionInitiator());
			else
				releaseWakelock();
			
			return START_STICKY;
		}
		
		if (intent != null
				&& "com.teltario.cm.asus.ParentAccountReceiver".equals(intent.getAction()) ) 
		{	
			CMLog.logD(this.getClass().getSimpleName(), "===== doParentAccountDSession ===== Type:" + intent.getStringExtra("account_type") );
			// The account_type extra picks the session type; any other value, or a missing id,
			// just releases the wake lock.
			if( "ASUS".equals(intent.getStringExtra("account_type")) ){
				String id = intent.getStringExtra("vibe_id");
				String appName = intent.getStringExtra("registration_app_name");
				if(id != null){
					CMLog.logD(this.getClass().getSimpleName(), "===== doParentAccountDSession =====" + id + " " + appName);
					mBinder.doAsusParentAccountSession(id, appName, new AsusSessionInitiator());
				}else
					releaseWakelock();
			
			} else if( "GOOGLE".equals(intent.getStringExtra("account_type")) ){
				String id = intent.getStringExtra("registration_id");
				String appName = intent.getStringExtra("registration_app_name");
				String googleId = intent.getStringExtra("google_id");
				if(id == null && googleId == null)
					releaseWakelock();
				else
					mBinder.doGoogleParentAccountSession(googleId, id, appName, new RegC2dmIdInitiator());
			} else {
				releaseWakelock();
			}
			return START_STICKY;
		}
		
		// Restored from the registry so a restarted service keeps waiting for the battery.
		mbBatteryNotEnough = mRegMgr.getBatteryNotEnoughFlag();
		
		if(this.mRegMgr == null)
		{
			this.mRegMgr = CMCRegistryManager.getInstance(this);
		}
		// LAWMO lock order case
		if(mRegMgr.getLawmoState() == LawmoState.Partially_Locked)
		{
			lockDevice();
		}
		// A pending confirm update takes priority over whatever the intent asks for.
		if(mRegMgr.getState() == DMClientState.CONFIRM_UPDATE_DIALOG)
		{
			showConfirmUpdateUI();
			CMLog.logW(this, "currently have update file --> show confirm update UI");
			releaseWakelock();
			return START_STICKY;
		}
		else if( mRegMgr.getState() == DMClientState.CONFIRM_DOWNLOAD_DIALOG )
		{
			CMLog.logW(this, "show confirm download @1");
			// While a confirm download is pending, only an explicit showConfirmDownload action
			// opens the dialog; any other start re-posts the download notification.
			if( (intent != null) && "com.teltario.dm.DMService.showConfirmDownload".equals(intent.getAction()) )
			{
				CMLog.logW(this, "show confirm download @1");
				showConfirmDownloadUI();
			}
			else{
				CMLog.logW(this, "create dl notification");
				CMDLNotification.createNotification(this,false);
			}			
			releaseWakelock();
			return START_STICKY;
		}
		else
		{
			if( intent != null )
			{
				// Confirm update case
				if( "com.teltario.dm.DMService.showConfirmUpdate".equals(intent.getAction()) )
				{
					showConfirmUpdateUI();
					CMLog.logW(this, "currently have update file 2 --> show confirm update UI");
					releaseWakelock();
					return START_STICKY;
				}
				// Confirm download case
				else if( "com.teltario.dm.DMService.showConfirmDownload".equals(intent.getAction()) )
				{
					CMLog.logW(this, "show confirm download @2");
					showConfirmDownloadUI();
					releaseWakelock();
					return START_STICKY;
				}
				else if( "com.teltario.dm.DMService.resumeDownload".equals(intent.getAction()) )
				{
					try 
					{
						// A resume request starts a session only when FUMO is not already
						// downloading.
						if( mFumo.getState() != FumoState.DOWNLOAD_PROGRESSING )
						{
							CMLog.logD("CMService", "===== ConnectivityStateReceiver call do DMSession() =====");
							try 
							{
								mBinder.doDMSession();
							}catch( RemoteException e )
							{
								releaseWakelock();
								e.printStackTrace();
							}							
						}
						else
						{
							releaseWakelock();
						}
					} catch (VdmException e) {
						releaseWakelock();
						e.printStackTrace();
					}
					
					return START_STICKY;
				}
				else if( "com.teltario.dm.DMService.doFotaPolling".equals(intent.getAction()) )
				{
					try 
					{
						CMLog.logD(this, "=================== FumoState=" + mFumo.getState());
						// Polling is allowed only when the config permits it and FUMO is not
						// downloading, ready to update or updating; it only sets the flag, and the
						// session starts further down.
						if( CMConfig.isAllowFotaPolling() && mFumo.getState() != FumoState.DOWNLOAD_PROGRESSING
							&& mFumo.getState() != FumoState.UPDATE_READY_TO_UPDATE
							&& mFumo.getState() != FumoState.UPDATE_PROGRESSING )
						{
							bStartDMSession = true;
						}
					} catch (VdmException e) {
						e.printStackTrace();
					}
				}							
				// NI-DM with timeout case, recover this information and execute doNIDMSession() directly to continue the NI-DM session
				byte[] msg = intent.getByteArrayExtra("NIParams");
				// Server-initiated parameters kept from an earlier start continue that session at
				// once, ahead of polling and firmware-status handling.
				if( msg != null )
				{
					try 
					{
						CMLog.logD(this.getClass().getSimpleName(), "===== doNIDMSession =====");
						mBinder.doNIDMSession(msg);
					} catch( RemoteException e ){
						releaseWakelock();
						e.printStackTrace();
					}
					return START_STICKY;
				}
	                       
				// started from boot_complete: the DM session is delayed
				bDelay = intent.getBooleanExtra("com.asud.cm.fromBootComplete", false);
				// -1 means the extra is absent; any positive status starts a session to report the
				// result.
				int fotaStatus = intent.getIntExtra("com.teltario.dm.fota.upgradestatus", -1);
				CMLog.logD(this.getClass().getSimpleName(), "fotaStatus "+fotaStatus);
				if( fotaStatus > 0){
					bStartDMSession = true;
					CMLog.logD(this, "mRegMgr.getUpgradeErrorHasShown() = " + mRegMgr.getUpgradeErrorHasShown());
					// A status other than 200 also shows the firmware-failure dialog when
					// getUpgradeErrorHasShown is false.
					if(fotaStatus!=200 && mRegMgr.getUpgradeErrorHasShown()==false){            			
            			mRegMgr.setDMErrorHasShown(true);
            			CMLog.logD(this, "show dialog");
            			showFirmwareUpdateFailAlertDialog();
					}
				}	// upgrade status
			} // if( intent != null )
			
			// A session that was running at shutdown is started again.
			if( mRegMgr.getStartDMDLSession() == true ){
				CMLog.logD(this, "restart DM session");
				bStartDMSession = true;
			}
				
				
			if ( bStartDMSession )
			{
				// Boot starts are deferred: the retry alarm uses the current retry count, so a
				// count of 0 waits 30000 ms. The restart flag is cleared and the boot delay is
				// recorded.
				if( bDelay ){
					//just for boot complete.
					CMLog.logD(this, "***** boot_complete, schedule next wakeup after 30s ");
		            CMLog.logD(this, "***** delay start DM session*********");
					mRetryReceiver.setRetryAlarm();
			        mRegMgr.setStartDMDLSession(false);
			        releaseWakelock();
			        mRegMgr.setBootCompletedDelay(bDelay);	        
				}
				else
				{	
					try
					{
						CMLog.logD(this, "***** onStartCommand start DM session*********");
						mBinder.doDMSession();   
					}catch( RemoteException e )
					{
						releaseWakelock();
						e.printStackTrace();
					}					
				}
			}
			else
			{
				releaseWakelock();
			}					           
		}
		
		CMLog.logD(this, "=================== " + this.getClass().getSimpleName() + " end onStartCommand() ===================");	
		return START_STICKY;
	} 
	/**
	 * Posts the confirm-download dialog to the main looper, tagged with SAVE_DIALOG_INSTANCE.
	 */
	public void showConfirmDownloadUI()
	{	
		Message msg = new Message();
		msg.what = CMService.ShowConfirmDialog;
		msg.arg1 = CMService.DialogId.CONFIRM_DOWNLOAD.ordinal();
		msg.arg2 = SAVE_DIALOG_INSTANCE;
		sendMessage( msg );
	}
	
	public void onDestroy()
	{
		super.onDestroy();
		CMLog.logD(this, "=================== " + this.getClass().getSimpleName() + " onDestroy() ===================");
		
		// if created under a secondary user, or no tree file, return
		if(mRegMgr == null || mRegMgr.getCurrentTree() == -1){
			CMLog.logE(this, "no tree file return @ onDestroy()");
			return;
		}
		
		destroyEngine();
		
		// All three unregisters share one try, so if the first throws, the other two receivers
		// stay registered.
		try
		{
			unregisterReceiver(mConnectivityStateReceiver);
			unregisterReceiver(mBatteryInfoReceiver);
			unregisterReceiver(mRetryReceiver);
		}catch (IllegalArgumentException e) 
		{
			CMLog.logD(this, "============== catched unbind \"Provisioning Service\" exception start =============");
			e.printStackTrace();
			CMLog.logD(this, "=============== catched exception end ==============");
		}
		// Ends the resume thread; messages still queued there are dropped.
		mResumeLooper.quit();
		if(mWakelock != null){
			mWakelock.release();
			mWakelock = null;
			CMLog.logD(this, "===== release wake_lock");
		}
	}
	
	private void releaseWakelock() {
		// The field is cleared so the next acquire site makes a fresh lock.
		if(mWakelock!=null){
			mWakelock.release();
			mWakelock = null;
			CMLog.logD(this, "===== release wake_lock");
		}
	}

	/**
	 * Alarm-driven retry with a backoff table; the retry count lives in the registry, so the
	 * position in the table survives restarts.
	 */
	private class RetryBroadcastReceiver extends BroadcastReceiver{
		/**
		 * Default table of 14 waits: ten of 30 s, then 1, 2 and 4 minutes and 1 hour; the
		 * constructor keeps it only when ro.product.carrier matches the literal it tests.
		 */
		private  long[] waittime = {
	        30*1000, 30*1000, 30*1000, 30*1000, 30*1000, 30*1000, 30*1000, 30*1000, 30*1000, 30*1000,
	        60*1000, 
	        120*1000,
	        240*1000,
	        3600*1000,
		};
		
		public RetryBroadcastReceiver(){
			if(!"TMO".equalsIgnoreCase(SystemProperties.get("ro.product.carrier"))){
				// Shorter 9-step table: 30 s, 30 s, 1, 2 and 4 minutes, then 1, 5, 10 and 20
				// hours.
				waittime = new long[]{ 
				        30*1000, 30*1000, 60*1000, 120*1000, 240*1000, 3600*1000 ,5*3600*1000, 10*3600*1000, 20*3600*1000
			        };
			}
		}
		
		@Override 
		public void onReceive(Context pContext, Intent pIntent)
		{
			int retryCnt = mRegMgr.getRetryCount();
			CMLog.logD(CMService.this, "RetryBrocastReceiver.onReceive mRetryCnt: " + retryCnt);
			retryCnt++;
			mRegMgr.setRetryCount(retryCnt);
		    if(retryCnt < waittime.length)
			{
				try {
					ConnectivityManager cmgr = (ConnectivityManager)CMService.this.getSystemService(Context.CONNECTIVITY_SERVICE);
		    		NetworkInfo ninfo = cmgr.getActiveNetworkInfo();
		    		
		    		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		    		if(ninfo != null)
		    		{
		    			if( ninfo.getState().equals(NetworkInfo.State.CONNECTED ) )
		    			{
		    				// The alarm wakes the device without a running start, so this path
		    				// takes its own wake lock for the session.
		    				if(mWakelock == null){
								mWakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DMService");
								mWakelock.setReferenceCounted(false);
								mWakelock.acquire();
								CMLog.logD(this, "===== acquire wake_lock");
							}
		    				// If this session aborts, notify's DM ABORTED branch sets the next
		    				// alarm, which continues the backoff.
		    				mBinder.doDMSession();
		    			} else {
							mRetryReceiver.setRetryAlarm();
		    			}
		    		} else {
		    			mRetryReceiver.setRetryAlarm();
		    		}
		    	} catch (RemoteException e) {
		    		e.printStackTrace();
		    	}
			} else {
				retryCnt = 0;
				mRegMgr.setRetryCount(retryCnt);
				CMLog.logD(this, "abort");
			}
		}
		private void setRetryAlarm()
		{
            CMLog.logD(this, "setRetryAlarm");
            int retryCnt = mRegMgr.getRetryCount();
			AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
    		Intent postIntent = new Intent("com.teltario.cm.CMService.RetryBroadcastReceiver.retry");
    		// Same action and request code 0 each time, so the cancel before setting removes any
    		// earlier retry and only one is ever pending.
    		PendingIntent pendIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, postIntent, 0);
    		alarm.cancel(pendIntent);
    		if(retryCnt >= waittime.length)
    		{
    			retryCnt = waittime.length - 1;
    		}
			CMLog.logD(this, "wait " + waittime[retryCnt] + "ms");
    		long nextRetryTime = System.currentTimeMillis() + waittime[retryCnt];
    		alarm.set(AlarmManager.RTC_WAKEUP, nextRetryTime, pendIntent);
		}
		private void cancelRetryAlarm()
		{
			CMLog.logD(this, "cancelRetryAlarm.....");
			Intent postIntent = new Intent("com.teltario.cm.CMService.RetryBroadcastReceiver.retry");
			PendingIntent pendIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, postIntent, 0);
			AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			am.cancel(pendIntent);
		}
	}

	private void startEngine() {
		// Order matters: engine and config first, then start and observer registration, then the
		// tree, rebuilt once if missing, and only then FUMO and LAWMO, which need the tree. Any
		// VdmException stops the service with those fields unset.
		mDLProgress = CMDownloadProgress.getDMDownloadProgress(this);
		mMMIFactory = new CMMMIFactory(new TextView(this), this);
		mStateCbList = new ArrayList<IDMServiceStateCallback>();
		
		try 
		{
			mEngine = new VdmEngine(this, mMMIFactory, new CMPLFactory(this));
			VdmConfig c = VdmConfig.getInstance();
			c.setNotificationVerificationMode(VdmConfig.NotifVerificationMode.DISABLED);
            
			// VdmConfig is a shared singleton, so each setting is written only when it differs
			// from what is stored.
			if( c.getMaxMsgSize() != MAX_MSG_SIZE )
                c.setMaxMsgSize( MAX_MSG_SIZE );
            
			if( !c.getEncodeWBXMLMsg() )
				c.setEncodeWBXMLMsg(true);           
        
			if( !c.getAllowChallengeWithPkg1() )
                c.setAllowChallengeWithPkg1(true);           

			if( !c.getIsServerNoncePerMessage() )
                c.setIsServerNoncePerMessage(true);           
            
			// ERROR is the base level; the persisted debug flag raises it to DEBUG.
			mEngine.setDefaultLogLevel( VdmLogLevel.ERROR );
			if(mRegMgr.isDMDebugable())
				mEngine.setDefaultLogLevel( VdmLogLevel.DEBUG );
			
			// The system default proxy is used for both DM and download traffic only when the host
			// is non-empty and the port is positive.
			if(!TextUtils.isEmpty(android.net.Proxy.getDefaultHost()) && android.net.Proxy.getDefaultPort()>0){
				String proxy = "http://" + android.net.Proxy.getDefaultHost() + ":" + android.net.Proxy.getDefaultPort();
				CMLog.logD("CMService", "proxy= " + proxy);
				c.setDmProxy(proxy);
				c.setDlProxy(proxy);
				CMLog.logD("CMService", "DMProxy = " + c.getDmProxy());
				CMLog.logD("CMService", "DLProxy = " + c.getDlProxy());
			}

            mEngine.start();
            mEngine.registerSessionStateObserver(this);
			mTree = DMTree.getDMTree();
			if(mTree == null){
				CMLog.logD(this, "create tree");
				// Rebuilt with the second argument true; if the tree is still null, the exception
				// leads to stopSelf.
				CMUtils.createDMTreeFile(this, true);
				mTree = DMTree.getDMTree();
				if(mTree == null)
					throw new VdmException("tree Error");
			}
			CMLog.logD(this, "DMConfig.getFumoHandlerName()= " + CMConfig.getFumoHandlerName());
			CMLog.logD(this, "DMConfig.getFumoRootUri()= " + CMConfig.getFumoRootUri());
			mFumoHandler = DefaultFumoHandler.getFumoHandler(this);
    		mLawmoHandler = new DefaultLawmoHandler(this);
    		mFumo= new VdmFumo(CMConfig.getFumoRootUri(), mFumoHandler);
    		mLawmo = new VdmLawmo(CMConfig.getLawmoRootUri(), mLawmoHandler);
    		
	        CMLog.logD(this, "============== finish onCreate =============");
        }catch (VdmException e) 
        {
        	CMLog.logD(this, "============== catched exception start =============");
        	e.printStackTrace();
        	CMLog.logD(this, "=============== catched exception end ==============");
        	stopSelf();
        }
	}
	
	private void destroyEngine(){
		// Each step has its own try, so a failed unregister does not prevent destroy.
		try{
			mEngine.unregisterSessionStateObserver(this);
		}catch(Exception e){
			CMLog.logE(this, "unregisterSessionStateObserver get Exception");
		}
		try{
			mEngine.destroy();
		}catch(Exception e){
			CMLog.logE(this, "destroy Engine get Exception");
		}
	}

	private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {
		// Converts the broadcast into a percentage and, while the service waits for battery,
		// reopens the confirm-update UI once the level is high enough.
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
	
			if( Intent.ACTION_BATTERY_CHANGED.equals(action) )
			{
				int nLevel = intent.getIntExtra("level", 0);
				int	nScale = intent.getIntExtra("scale", 100);
				
				mACPowerState = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
				// Level scaled to percent: level 37 on a scale of 50 gives 74; with no extras the
				// defaults 0 and 100 give 0.
				mBatteryState = (nLevel*100)/nScale;
				
				// update mbBatteryNotEnough flag,
				if( mbBatteryNotEnough )
				{
					if( !checkBatteryStatus() )
					{
						CMLog.logD(this, "mBatteryInfoReceiver battery" + mBatteryState + "% < 50% check fail");				
					}
					else{
						// battery increased to 50%
						// prompt confirm update UI
						CMLog.logD(this, "mBatteryInfoReceiver battery >= 50% show update UI");
						mbBatteryNotEnough = false;
						mRegMgr.setBatteryNotEnoughFlag(mbBatteryNotEnough);
						showConfirmUpdateUI();
					}
				}
				
			}
		}
	};
	
	/**
	 * Registers tree handlers through the helper class chosen by the current tree number, then
	 * sends any stored unlock result. It returns true only when that unlock report session was
	 * started, which doDMSession uses to skip its own trigger.
	 */
	private boolean prepareDMSession() {
		boolean bUnlockSessionStarted = false;
		try {
			switch(mRegMgr.getCurrentTree()){
				// Tree numbers 3, 5 and 6, then 7, then 0 and 2 each select their own helper; any
				// other number uses DMHandlerHelper, and clearDMHandlerHelper must use the same
				// mapping.
				case 3:
				case 5:
				case 6:{
					CMLog.logD(this, "use tmo register");
					DMHandlerHelperTMO.registerHandlers(this, mTree);
					break;
				}
				case 7:{
					CMLog.logD(this, "use telus register");
					DMHandlerHelperTelUs.registerHandlers(this, mTree);
					break;
				}
				case 0:
				case 2:{
					CMLog.logD(this, "use Asus register");
					DMHandlerHelperAsus.registerHandlers(this, mTree);
					break;
				}
				default:{
					CMLog.logD(this, "use default register");
					DMHandlerHelper.registerHandlers(this, mTree);
					break;
				}
			}
		} catch (DMInvalidException e) {
			e.printStackTrace();
		}
		
		// -1 means no stored result; the value stays until a DM session completes, so each prepare
		// re-sends it until then.
		if( mRegMgr.getUnlockResult() != -1 )
		{
			// triggerUnlocksession
			LawmoStatus status = LawmoStatus.getLawmoStatus(mRegMgr.getUnlockResult());
			if(status!= null){
				bUnlockSessionStarted = true;
				try {
					// Unlock Session
					mLawmo.triggerUnlockSession( status );
				} catch (VdmException e) {
					e.printStackTrace();
				}
			}
		}
		return bUnlockSessionStarted;
	}
	
	/**
	 * Undoes prepareDMSession's registration using the same tree-number mapping;
	 * waitAndStopService calls it before stopping.
	 */
	private void clearDMHandlerHelper(){
		switch(mRegMgr.getCurrentTree()){
			case 3:
			case 5:
			case 6:{
				CMLog.logD(this, "clear tmo register");
				DMHandlerHelperTMO.clearDMHandlerHelper();
				break;
			}
			case 7:{
				CMLog.logD(this, "clear telus register");
				DMHandlerHelperTelUs.clearDMHandlerHelper();
				break;
			}
			case 0:
			case 2:{
				CMLog.logD(this, "clear Asus register");
				DMHandlerHelperAsus.clearDMHandlerHelper();
				break;
			}
			default:{
				CMLog.logD(this, "clear default register");
				DMHandlerHelper.clearDMHandlerHelper();
				break;
			}
		}
	}
	public void doInstall()
	{	
		CMLog.logD(this, "doInstall()->clear notify");
		mIsShowConfirmUpdate = false;
		executeFwUpdate();
	}
	public void notifyUIAlertDialogResult(int resultIndex, int bitflags, boolean confirmed, String userInput) {
		// The index is converted before the observer check, so an out-of-range index throws even
		// with no observer; bitflags, confirmed and userInput are each read only by their own
		// result kind.
		UIAlertResult result = UIAlertResult.values()[resultIndex];
		if(mMmiObserver == null)
		{
			CMLog.logD(this, "DMService.this.mMmiObserver == null return");
			return;
		}		
		switch( result )
		{
			case CHOICE_LIST_SELECTION:
			{
				mMmiObserver.notifyChoicelistSelection(bitflags);
			}
			break;
			case CANCEL:
			{
				mMmiObserver.notifyCancelEvent();
			}
			break;
			case CONFIRMATION:
			{
				mMmiObserver.notifyConfirmationResult(confirmed);
			}
			break;
			case DISPLAY_MSG_CLOSE:
			{
				mMmiObserver.notifyInfoMsgClosed();
			}
			break;
			case INPUT:
			{
				mMmiObserver.notifyInputResult(userInput);
			}
			break;
			case TIMOUT:
			{
				mMmiObserver.notifyTimeoutEvent();
			}
			break;
			default:
			break;                
		}
	}
	private void setAlarmService()
	{
		int delay = getPostponeTime();
		
		AlarmManager alarm = (AlarmManager)getSystemService(ALARM_SERVICE);
		Intent intent = new Intent( getApplicationContext(), CMService.class);
		PendingIntent pendIntent = PendingIntent.getService(getApplicationContext(), 0, intent, 0);
		alarm.cancel(pendIntent);
		CMLog.logD(this, "setAlarmService "+delay);
		long nextPostTime = System.currentTimeMillis() + delay;
		mRegMgr.setNextPostTime(nextPostTime);			
		alarm.set(AlarmManager.RTC_WAKEUP, nextPostTime, pendIntent);	
	}
	/**
	 * Called when the confirm-update dialog is shown, so a pending postpone alarm does not fire
	 * while it is open.
	 */
	private void cancelAlarmService(){
		CMLog.logD(this, "cancel AlarmService.....");
		AlarmManager alarm = (AlarmManager)getSystemService(ALARM_SERVICE);
		Intent intent = new Intent( getApplicationContext(), CMService.class);
		PendingIntent pendIntent = PendingIntent.getService(getApplicationContext(), 0, intent, 0);
		alarm.cancel(pendIntent);
	}

	
	public void doPostpone()
	{
		CMLog.logD(this, "doPostpone()->clear notify");
		mDLProgress.cancelProgressNotification();		
		setAlarmService();
		mIsShowConfirmUpdate = false;
		mRegMgr.updatePostponeNumber();
		CMNotification.createNotification( this, false );
		releaseWakelock();
	}
	
	public void waitAndStopService()
	{
		boolean checkEngineStatus = true;
		try{
			if(mEngine!=null && !mEngine.isIdle())
				checkEngineStatus = false;
		}catch(NullPointerException ex){
			
		}
		if(checkEngineStatus==false || mRingtone!=null&&mRingtone.isPlaying() || mSoundPool!=null&&mSoundId!=-1){
			Message msg = new Message();
			msg.what = waitStopService;
			mHandler.sendMessageDelayed(msg, 3000);
		}else{
			ringStatus(false);
			if(mbBatteryNotEnough==false){
				CMLog.logD(this, "stop me");
				clearDMHandlerHelper();
				if(mWakelock != null){
					mWakelock.release();
					mWakelock = null;
					CMLog.logD(this, "===== release wake_lock");
				}
				if(mStateCbList.size() <= 0){
					CMLog.logD(this, "DM process finish");
					stopSelf();
				}
			}
		}
	}
	public RBDownloadDescriptor getDLDescriptor()
	{
		return mDownDescriptor;
	}
	public void sendMessage( Message pMsg )
	{
		mHandler.sendMessage( pMsg );
	}
	
	public void setDLDescriptor(RBDownloadDescriptor dd)
	{
		mDownDescriptor = dd;
		if(dd != null)
		{
			mRegMgr.setDLName(dd.field[DownloadDescriptor.Field.NAME.ordinal()]);
			mRegMgr.setDLDescription(dd.field[DownloadDescriptor.Field.DESCRIPTION.ordinal()]);
			mRegMgr.setDLTotalSize((int)dd.size);
		}
	}

	@Override
	public void notify(SessionType type,
			SessionState state, SessionErrCode lastError,
			SessionInitiator sInitiator) {
		mCurrentSessionType = type.ordinal(); 
		mCurrentSessionState = state.ordinal();				
		
		// notify state callback
		CMLog.logW("CMService", "********** notify_start **********");
		CMLog.logW("CMService", "mCurrentSessionType=" + type.name() + ", mCurrentSessionState=" + state.name() + ", lastError=" + (lastError==null?"0":lastError.name()) + ", SessionInitiator=" + (sInitiator==null?"null":sInitiator.getId()));
		CMLog.logW("CMService", "********** notify_end **********");
		if( sInitiator != null && sInitiator instanceof RegC2dmIdInitiator )
		{
			((RegC2dmIdInitiator)sInitiator).notify(this, type, state, lastError);
			execStateCallback("C2DMRegSession: " + state.name() + ", lastError=" + lastError);
		}
		else if( sInitiator != null && sInitiator instanceof AsusSessionInitiator )
		{
			((AsusSessionInitiator)sInitiator).notify(this, type, state, lastError);
			execStateCallback("AsusRegSession: " + state.name() + ", lastError=" + lastError);
		}
		else
		{
			execStateCallback(mCurrentSessionType, mCurrentSessionState);
			if(SessionType.DM.name().equals(type.name())){
				if( SessionState.STARTED.name().equals(state.name()) ) {
					// A running DM session is persisted so a crash restarts it; stop polling
					// begins now and runs until the engine is idle again.
					mRegMgr.setStartDMDLSession(true);
					waitAndStopService();
					notifyTreeType();
					if(mEngine.getCurrentAccount()!=null)
						CMLog.logD(CMService.this, "account: " + mEngine.getCurrentAccount());
					else
						notifyDefaultAccount();
				}else if( SessionState.COMPLETE.name().equals(state.name()) ){
					
					if(!mRegMgr.getFirstBoot())
					{
						mRegMgr.setFirstBoot();
					}
					// Completion clears the restart flag, the retry count, the stored unlock
					// result and the error-shown flag.
					mRegMgr.setStartDMDLSession(false);
					mRegMgr.setRetryCount(0);
	                mRegMgr.clearUnlockResult();
					mRegMgr.setDMErrorHasShown(false);
					
					// A parent-control value of 1 starts a service in another package and is reset
					// to 0 so it runs once.
					if(1 == mRegMgr.getParentControlStart()){
						Intent i = new Intent();            		
	            		i.setClassName("com.teltario.pl", "com.teltario.pl.parentlock.ParentLockService"); 
	            		i.setAction("action_pl_lock_task");
	            		startService(i);
						mRegMgr.setParentControlStart(0);
						CMLog.logD(CMService.this, "=================== start ParentLockService ===================");
					}
					// The deferred wipe unblocks master clear and then broadcasts it; the deferred
					// lock is posted to the main looper.
					if(wipeData){
						WipeStoper.doBlockMasterClear(false, "key_wipe_stop_parent_lock_");
						sendBroadcast(new Intent(Intent.ACTION_MASTER_CLEAR));
						wipeData = false;
					}
					if(lockDevice){
						mHandler.sendEmptyMessage(ShowLockScreen);
						lockDevice = false;
					}
				}
				else if( SessionState.ABORTED.name().equals(state.name()) ){
					// An abort with no pending resume starts the retry backoff; with a resume
					// pending, only the resuming flag is cleared so the queued resume can go on.
					if(!mRegMgr.getDLResume()){
						CMLog.logD(this.getClass().getSimpleName(), "Session Aborted, set retry count.");
						mRetryReceiver.setRetryAlarm();
					}else{
				            mIsDLResuming = false;
						}
					mRegMgr.setStartDMDLSession(false);
					CMLog.logD(this, "DM.ABORTED: mEngine.isIdle(): " + mEngine.isIdle());
				}
			}else if(SessionType.DL.name().equals(type.name())){
				CMLog.logD(CMService.this, type.name() + "." + state.name() +": mEngine.isIdle(): " + mEngine.isIdle());
				if( SessionState.STARTED.name().equals(state.name()) ){
					// A started download is marked resumable, so an interruption leads to a resume
					// instead of a fresh session.
					mFumoHandler.setDLResume(true);
					mRegMgr.setStartDMDLSession(true);
					CMLog.logD(CMService.this, "Notify DL STARTED");
				}else if( SessionState.COMPLETE.name().equals(state.name()) ){
					mRegMgr.setStartDMDLSession(false);
					mIsDLResuming = false;
					mRegMgr.setRetryCount(0);
					CMLog.logD(CMService.this, "Notify DL COMPLETE");
				}else if( SessionState.ABORTED.name().equals(state.name()) ){
					mRegMgr.setStartDMDLSession(false);
					mIsDLResuming = false;
					CMLog.logD(CMService.this, "Notify DL ABORTED");
					// Hitting the maximum download attempts stops retrying and drops the progress
					// notification; otherwise a resumable download is retried at once if the
					// network is connected, and doDMSession then takes the resume path.
					if(lastError == SessionErrCode.ERROR_MAX_DL_TIMES_EXPIRE){
						Toast.makeText(this, R.string.reach_max_net_fail, Toast.LENGTH_LONG).show();
						cancelProgressNotification();
					}else{
						if(mFumoHandler.getDLResume()){
							NetworkInfo ninfo =((ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
							if( ninfo != null && ninfo.getState().equals(NetworkInfo.State.CONNECTED) )
	                		{	
								CMLog.logD("CMService", "===== DL Abort setRetryAlarm() =====");
			                	try 
			        			{
			                		mBinder.doDMSession();
			        			} catch( RemoteException e )
			        			{
			        				e.printStackTrace();
			        			}	
	                		}
						}
					}
				}
			}
			// Any non-OK error is also sent as a text status, after the numeric state.
			if( lastError != SessionErrCode.ERROR_CODE_OK)
			{
				execStateCallback("lastError: " + lastError);
			}
		}
	}
	/**
	 * Reports "use <name>" from ./treename; if the read fails, the name is empty.
	 */
	private void notifyTreeType() {
		String tree = "";
		CMLog.logD(this, "./treename");
		try {
			tree = mTree.getStringValue("./treename");
		} catch (VdmException e) {
			CMLog.logW(this, "get " + "./treename" + " error!!");
		}
		execStateCallback("use " + tree);
	}

	/**
	 * Reports the server of the default account. With exactly one child under the DM root it reads
	 * "<root>/<child>/AppAddr/APPSRV/Addr" and the port leaf; zero or several children report
	 * "multiple accounts".
	 */
	private void notifyDefaultAccount() {
		String connectivityInfo = VdmConfig.getInstance().getDmAccConfiguration().dm12root;
		CMLog.logD(this, "use default account: " + connectivityInfo);
		ArrayList<String> accounts = CMUtils.getAllChildURIs(mTree, connectivityInfo);
		if(accounts.size()==1){
			connectivityInfo += ("/" + accounts.get(0) + "/AppAddr/APPSRV/Addr");
			CMLog.logD(this, connectivityInfo);
			String server = "";
			try {
				server = mTree.getStringValue(connectivityInfo);
			} catch (VdmException e) {
				e.printStackTrace();
			}
			connectivityInfo = VdmConfig.getInstance().getDmAccConfiguration().dm12root;
			connectivityInfo += ("/" + accounts.get(0) + "/AppAddr/APPSRV/Port/Port/PortNbr");
			String port = "";
			CMLog.logD(this, connectivityInfo);
			try {
				port = mTree.getStringValue(connectivityInfo);
			} catch (VdmException e) {
				e.printStackTrace();
			}
			execStateCallback("Connect to " + server + ", port: " + port);
		}else{
			execStateCallback("multiple accounts");
		}
	}

	private void executeFwUpdate()
	{
		{
			try {
				mFumo.executeFwUpdate();
			} catch (VdmException e) {
				e.printStackTrace();
			}
		}
	}
	
	private VdmFumoUpdateResult.ResultCode do_update(String updatePath)
	{	
		UnPack unpack = new UnPack(); 
		VdmFumoUpdateResult.ResultCode cRstCode = VdmFumoUpdateResult.ResultCode.SUCCESSFUL;
		UnPack.ResultCode unpackCode;	
		
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DMService_update");

		if(wakelock != null){
			wakelock.setReferenceCounted(false);
			wakelock.acquire();
			CMLog.logD(this, "===== acquire wake_lock");
		}
		try 
		{
			unpackCode = unpack.do_unpack(updatePath);
			if (unpackCode == UnPack.ResultCode.SUCCESS) 
			{
				CMUtils.waitforCall();

				String CaseStr = "CASE0";
				// A package with an update agent always uses CASE0; otherwise bit 0 marks firmware
				// and bit 1 a file system, so both give CASE3, only a file system gives CASE2, and
				// neither gives CASE0.
				if (unpack.isIncludeUA()) 
				{
					CaseStr = "CASE0";
				}
				else
				{
					int CaseNum = 0;
					if (unpack.isIncludeFW()) 
					{
						CaseNum |= 0x01;
					}
					if (unpack.isIncludeFS()) 
					{
						CaseNum |= 0x02;
					}
					CaseStr = "CASE" + CaseNum;
				}
				
				// reboot to recovery system and update
				Intent i = new Intent("com.teltario.dm.action.fotareboot");
				i.putExtra("com.teltario.dm.fotareboot.args", "--fota_update=" + CaseStr);
				sendBroadcast(i);
			}
			else {
				CMLog.logE(this.getClass().getSimpleName(), "unpack error;");
				if(CMConfig.isAllowShowMoreInfoOnError()) Toast.makeText(this, getText(R.string.upgrade_error) + ", error msg: " + unpackCode.name(), Toast.LENGTH_LONG).show();
			}
			
			switch( unpackCode )
			{
				case SUCCESS:
					cRstCode = ResultCode.SUCCESSFUL;
				break;
				case DELTA_FILE_NOT_FOUND:
				case UA_SIGNATURE_ERROR:
				case FW_SIGNATURE_ERROR:
				case FS_SIGNATURE_ERROR:
				case NO_FILE_IN_UPDATE_PACKAGE:
				case PATH_NOT_CREATE:
					cRstCode = ResultCode.FW_UP_CORRUPT;
				break;
				default:
				break;
			}
		} finally {
			if(wakelock != null)
				wakelock.release();
			CMLog.logD(this, "===== release wake_lock");
		}
			
		return cRstCode;
	}
	
	private boolean checkBatteryStatus()
	{
		boolean bRet = false;
		// check battery status
		if( mBatteryState >= 50 )
		{
			// >= 50%
			bRet = true;
		}
		else if( mACPowerState  == BatteryManager.BATTERY_STATUS_CHARGING )
		{
			// battery is low, but charging: not accepted either
		}
		return bRet;
	}

	public void showDMDialog( int pId, MmiObserver pObserver, int pSaveInstanceMagic )
	{
		if( mDialFactory == null )
		{
			mDialFactory = new DialogFactory(mMmiCallBackBinder, getApplicationContext());  
		}
		if( pObserver != null )
		{
			mMmiObserver = pObserver;	
		}
		if (pId == DialogId.CONFIRM_UPDATE.ordinal()) {
			mPostQuota = mPostLimit - mRegMgr.getPostponeNumber();
			cancelAlarmService();
		}
		mDialFactory.createDMDialog(pId);
	}

	public UIAlertParaDescriptor getUIAlertParaDescriptor()
	{
		return mUIAlertParaDescriptor;
	}
	public void setUIAlertParaDescriptor(UIAlertParaDescriptor pAlertParaDescriptor )
	{
		mUIAlertParaDescriptor = pAlertParaDescriptor;
	}
	public void setMmiObserver(MmiObserver mmiObserver) {
		mMmiObserver = mmiObserver;
	}

	@Override
	public void notify(UIMode mode, short appId, byte[] data,
			SessionInitiator sInitiator) throws VdmException {
		CMLog.logD(this.getClass().getSimpleName(), "***** notify, UIMode="+mode.name()+" *****");
		boolean bsetContinue = false;
		
		if( mode == UIMode.INFORMATIVE )
		{
			notifyMgr = (NotificationManager) CMService.this
            .getSystemService(NOTIFICATION_SERVICE);

			dmSSNotify = new Notification(R.drawable.icon,
                "New DM Session", System.currentTimeMillis() );
       
			Intent nullIntent = new Intent();
			// The content intent is an empty intent, so the notification only announces the
			// session.
			PendingIntent contentIntent = PendingIntent.getService(
					getApplicationContext(), 0, nullIntent, 0);
			
			dmSSNotify.flags |= Notification.FLAG_AUTO_CANCEL;
        
			dmSSNotify.defaults = Notification.DEFAULT_ALL;

			dmSSNotify.setLatestEventInfo(CMService.this,
					"New DM Session",
					"Device Management Session Start!",
					contentIntent);      
        
			// Notification id 1 is reused, so a new informative session replaces the previous
			// notice.
			notifyMgr.notify(1, dmSSNotify);
			
			bsetContinue = true;
		}
		else if( mode == UIMode.UI )
		{
			// start confirm dialog
				Message msg = new Message();
				msg.what = ShowNIDMDLCDialog;
				msg.arg1 = 0;
				msg.arg2 = 0;
				sendMessage(msg);
		}
		else
		{
			bsetContinue = true;
		}
			
		if( bsetContinue )
		{
			try{
				CMLog.logD(this, mDownDescriptor == null ? "mDD is null":"mDD is not null");
				CMLog.logD(this, "account = "+mEngine.getCurrentAccount());
				mEngine.notifyNIASessionProceed();
			} catch( VdmException e )
			{
				e.printStackTrace();
			}
		}			
	}
	
	private void showNIDMDLCDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(R.string.Start_NI_DmSession);
	    builder.setCancelable(false)
	           .setPositiveButton(
	        		   android.R.string.yes, 
	        		   new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) 
		           {
	                	   mRetryReceiver.cancelRetryAlarm();
                           mRegMgr.setRetryCount(0);
                		   try{
		        			CMLog.logD(this, mDownDescriptor == null ? "mDD is null":"mDD is not null");
		        			mEngine.notifyNIASessionProceed();
		        		} catch( VdmException e )
		        		{
		        			e.printStackTrace();
		        		}
						dialog.cancel();
	           		}
	           	});
	    builder.setNegativeButton(
	    		android.R.string.no, 
                new DialogInterface.OnClickListener() 
               {
			public void onClick(DialogInterface dialog, int id) 
            {                	        		
                try {
					mEngine.cancelSession();
				} catch (VdmException e) {
					e.printStackTrace();
				}
				releaseWakelock();
				dialog.cancel();
            }
		});
	    
	    AlertDialog dialog = builder.create();
	    dialog.getWindow().setType(LayoutParams.TYPE_SYSTEM_ALERT);
	    dialog.show();
	}
	public void doDownload() {
		// A busy engine is waiting on a download confirmation, so it proceeds; an idle engine
		// needs a new session, which doDMSession may turn into a resume.
		try {
			CMLog.logD(this, "================ vDMEngine.notifyDLSessionProceed() ================");
			if (!mEngine.isIdle())
				mFumo.notifyDLSessionProceed();
			else
				mBinder.doDMSession();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	@Override
	public String getId() {
		return "DM_SERVICE";
	}

	public void doCancelDMSession( ResultCode result )
	{
		try {
			mFumoHandler.setDLResume(false);
			mEngine.cancelSession();
			mFumo.triggerReportSession(result);
		} catch (VdmException ex) {
			CMLog.logE(this.getClass().getSimpleName(), String.valueOf(ex.getError()));
		}
	}

	public void setDefaultConfirmResult(
			MmiConfirmation.ConfirmCommand pDefaultConfirmResult) {
		mDefaultConfirmResult = pDefaultConfirmResult;
	}
	
	/**
	 * Only records the request; the lock appears when the current DM session completes.
	 */
	public void showLockScreen() {
		try{
			mBinder.showLockScreen();
		}catch (RemoteException ex) {
			ex.printStackTrace();
		}
	}
	
	public void dismissLockScreen() {
		mHandler.sendEmptyMessage(UnlockScreen);
	}
	
	public void factoryReset() {
		// Deferred; notify broadcasts master clear when the DM session completes.
		wipeData = true;
	}

	
	private void lockDevice() {
		// No lock is applied when the stored unlock code equals the literal compared here.
		try{
			if("9527".equals(mTree.getStringValue(CMConfig.getLawmoRootUri() + "/Ext/UnlockCode"))){
				CMLog.logE("CMService", "not replace UnlockCode");
				return;
			}
		}catch(VdmException e){
			e.printStackTrace();
		}
		
		CMLog.logD("CMService", "isLockScreenDisabled(): " + mLockPatternUtils.isLockScreenDisabled(UserHandle.myUserId()));
		// The keyguard is disabled only when a lock screen is enabled, and keyguardOn is recorded
		// so unlockDevice knows to re-enable it.
		if( !mLockPatternUtils.isLockScreenDisabled(UserHandle.myUserId()) ) {
			if (mKeylock == null) {
				mKeylock = mKeyguardManager.newKeyguardLock("CMService");
				mKeylock.disableKeyguard();
			}
			mRegMgr.setKeyguardOn(true);
		}
		((StatusBarManager)getSystemService(Context.STATUS_BAR_SERVICE)).disable(31522816);
		LockScreenButListener buttonListener = new LockScreenButListener();
		// A lock dialog already showing is replaced; the message comes from the tree's UnlockDesc
		// leaf and is empty if that read fails.
		if(mLockScreen!=null && mLockScreen.isShowing()){
			mLockScreen.dismiss();
		}
		mLockScreen = new Dialog(this, android.R.style.Theme_NoTitleBar_Fullscreen);
		mLockScreen.setContentView(R.layout.account_setup_basics);
		TextView lockMsg = (TextView) mLockScreen.findViewById(R.id.lock_msg);
		String lockMsgStr = "";
		try {
			lockMsgStr = mTree.getStringValue(CMConfig.getLawmoRootUri() + "/Ext/UnlockDesc");
		} catch (VdmException e) {
			e.printStackTrace();
		}
		lockMsg.setText(lockMsgStr);
		mLockScreen.setCancelable(false);
		mLockScreen.findViewById(R.id.unlock_but).setOnClickListener(buttonListener);
		mLockScreen.getWindow().setType(LayoutParams.TYPE_SYSTEM_ALERT);
		switchToOwner();
		mLockScreen.show();
	}
	
	private void unlockDevice() {
		// Reverses lockDevice: the keyguard is re-enabled if it was disabled, the status bar is
		// restored, the dialog is dismissed and Unlocked is persisted.
		if( mRegMgr.getKeyguardOn() ){
			if(null != mKeylock) {
	            mKeylock.reenableKeyguard();
	            mKeylock = null;
	        }
		}
		
		// Close LockScreen anyway
		((StatusBarManager)getSystemService(Context.STATUS_BAR_SERVICE)).disable(StatusBarManager.DISABLE_NONE);
		if(mLockScreen!=null && mLockScreen.isShowing()) 
			mLockScreen.dismiss();
		mRegMgr.setLawmoState(LawmoState.Unlocked);
	}
	
	
	private AlertDialog getDialog() {
		// Builds the password dialog. The input, passed as both arguments to DMUtils.getSecretPW,
		// is compared with the tree's UnlockCode. A match unlocks and reports success, a mismatch
		// shows the wrong-code dialog, and the dialog is dismissed in both cases.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) CMService.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final LinearLayout rootLayout = (LinearLayout) inflater.inflate(R.layout.unlock_input_dialog, null);
		builder.setCancelable(false)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(R.string.unlock)
		.setView(rootLayout)
		.setPositiveButton(getText(android.R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				EditText passwd = (EditText) rootLayout.findViewById(R.id.plain_input_field);
				try{
					if(DMUtils.getSecretPW(passwd.getText().toString(), passwd.getText().toString()).equals(mTree.getStringValue(CMConfig.getLawmoRootUri() + "/Ext/UnlockCode"))){
						unlockDevice();
						try {
							// The success result is stored before the report session, so if the
							// report fails, prepareDMSession sends it again.
							mRegMgr.setUnlockResult( LawmoStatus.Operation_Succeeded.getResultCode() );
							mLawmo.triggerUnlockSession( LawmoStatus.Operation_Succeeded );
						} catch (VdmException e) {
							e.printStackTrace();
					}
					}else{
						AlertDialog wCode = wrongCodeDialog();
						wCode.getWindow().setType(LayoutParams.TYPE_SYSTEM_ALERT);
						wCode.show();
					}
				}catch(VdmException ex){
					ex.printStackTrace();
				}
				dialog.dismiss();
			}
		})
        .setNegativeButton(getText(android.R.string.cancel), null);
		return builder.create();
	}
	
	private AlertDialog wrongCodeDialog() {
		// A message-only dialog shown after a wrong code; its single button just closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(CMService.this);
		LayoutInflater inflater = (LayoutInflater) CMService.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final LinearLayout rootLayout = (LinearLayout) inflater.inflate(R.layout.unlock_wrongcode_dialog, null);
		builder.setCancelable(false)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(R.string.unlock)
		.setView(rootLayout)
		.setPositiveButton(getText(android.R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return builder.create();
	}
	
	public void showFirmwareUpdateFailAlertDialog() {
		// Puts the failure text into the shared alert descriptor before posting, since the dialog
		// reads it back through getUIAlertParaDescriptor.
		UIAlertParaDescriptor alertParaDescriptor = new UIAlertParaDescriptor();
		alertParaDescriptor.mDialogContent = CMService.this.getString(R.string.firmware_update_fail);
		setUIAlertParaDescriptor(alertParaDescriptor);
		
		Message msg = new Message();
		msg.what = CMService.ShowConfirmDialog;
		msg.arg1 = CMService.DialogId.UI_ALERT_FIRMWARE_UPGRADE_FAIL.ordinal();
		msg.arg2 = SAVE_DIALOG_INSTANCE;
		sendMessage(msg);
	}
	
	private void showClientAlertDialog(String pDialogContent) {
		// Short form with an empty title and a null button label.
		showClientAlertDialog(pDialogContent, "", null);
	}
	
	private void showClientAlertDialog(String pDialogContent, String pTitle, String pPositiveButtonText) {
		// The descriptor is replaced before the message is posted, so a second alert posted before
		// the first is shown makes both read the newer content.
		UIAlertParaDescriptor alertParaDescriptor = new UIAlertParaDescriptor();
		alertParaDescriptor.mDialogContent = pDialogContent;
		alertParaDescriptor.mTitle = pTitle;
		alertParaDescriptor.mPositiveButtonText = pPositiveButtonText;
		setUIAlertParaDescriptor(alertParaDescriptor);
		
		Message msg = new Message();
		msg.what = CMService.ShowConfirmDialog;
		msg.arg1 = CMService.DialogId.UI_ALERT_DISPLAY.ordinal();
		msg.arg2 = SAVE_DIALOG_INSTANCE;
		sendMessage(msg);
	}
}
