/*
 * Activity that binds two remote device-management interfaces and drives them from buttons: it
 * starts or cancels a DM session, registers or unregisters cloud messaging, and triggers a few
 * device actions. Session progress is shown in a status text. onCreate creates the registry
 * manager and the state callback before binding, because the status-notify connection registers
 * that callback as soon as it connects. The callback runs on binder threads and only posts
 * Messages to mHandler, which updates the buttons and status text on the main thread. The options
 * menu replaces the DM tree file, resets the stored download state and then finishes the activity.
 */
package com.teltario.cm;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.cm.c2dm.C2DMessaging;
import com.teltario.cm.location.LocationService;
import com.teltario.cm.util.CMLog;
import com.teltario.cm.util.CMUtils;
import com.teltario.dm.IDMService;
import com.teltario.dm.IDMServiceStateCallback;
import com.teltario.dm.IStatusNotifyRegister;
import com.teltario.dmlib.util.HexDump;
import com.teltario.dmlib.vdm.SessionStateObserver;

import java.io.IOException;

public class CMClient extends Activity {

    /**
     * Remote DM service proxy. It is null until mConnection connects and null again after a
     * disconnect, and ButtonListener refuses every button while it is null.
     */
    private IDMService mService = null;

    /**
     * Second remote interface, used to cancel sessions, destroy the engine, and register or
     * unregister mDMStateCb. It is null until mSNRConnection connects.
     */
    private IStatusNotifyRegister mSNRService = null;

    /**
     * Client state stored through the registry manager; switching the tree resets it to IDLE.
     */
    public enum DMClientState {CONFIRM_UPDATE_DIALOG, IDLE, CONFIRM_DOWNLOAD_DIALOG};

    /**
     * Created in onCreate before binding, so that mSNRConnection can register it on connect and
     * onDestroy can unregister it.
     */
    private DMServStateCallBack mDMStateCb;

    /**
     * Its enabled state doubles as the "no session running" check read by onPrepareOptionsMenu and
     * onOptionsItemSelected.
     */
    private Button mDMButton;

    /**
     * Enabled only between a STARTED state and a COMPLETE or ABORTED state, and disabled again as
     * soon as a cancel is requested.
     */
    private Button mDMCancel;

    private Button mC2DMRegBut;

    private Button mC2DMUnregBut;

    private Button mLockScreenBut;

    private Button mEnableOrgLCBut;

    private Button mReportLocaButton;

    private Button mSendAccountBtn;

    /**
     * Shows the two stored account ids, refreshed on every onResume.
     */
    private TextView mPollingTV;

    private CMCRegistryManager mRegMgr;

    /**
     * True from a STARTED state until a COMPLETE or ABORTED state; dispatchKeyEvent swallows BACK
     * presses while it is set.
     */
    boolean mDMSessionRunning = false;


    /**
     * Created while the activity is constructed on the main thread, so its messages run there.
     * what 3 carries session type and state in arg1 and arg2, 4 carries a status String in obj,
     * and 1 and 2 enable or disable the DM button.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message pMsg) {
            super.handleMessage(pMsg);
            switch (pMsg.what) {
            case 3: // session state change
                updateSessionStatusMessage(pMsg.arg1, pMsg.arg2);
                break;
            case 1: // enable DM button
                mDMButton.setEnabled(true);
                break;
            case 2: // disable DM button
                mDMButton.setEnabled(false);
                break;
            case 4: // status text
                updateSessionStatusMessage((String)pMsg.obj);
                break;
            default:
                break;
            }
        }
    };


    class ButtonListener implements View.OnClickListener {
        public void onClick(View pView) {
            // Every button is ignored with a toast while mService is null, including the buttons
            // whose actions do not use it.
            if (mService == null) {
                Toast.makeText(CMClient.this, "No Service exists", Toast.LENGTH_LONG).show();
                CMClient.this.finishActivity(-1);
                return;
            }

            switch (pView.getId()) {
            case R.id.dmButton:
                try {
                    // Turns engine debugging on first when the registry reports it off, then
                    // starts the session. Progress arrives later through mDMStateCb, not from this
                    // call.
                    if (!mRegMgr.isDMDebugable())
                        mService.setDMEngineDebugable(true);
                    mService.doDMSession();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.dmCancel:
                // If mSNRService is null, the call throws inside this try and is caught, so the
                // status line and the disabled cancel button still follow.
                try {
                    mSNRService.cancelDMSession();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                TextView lTv = (TextView)findViewById(R.id.status);
                lTv.setText(lTv.getText() + "\nCanceling...\nit takes about 3 minutes");
                mDMCancel.setEnabled(false);
                break;
            case R.id.btn_c2dm_reg:
                registerC2DM();
                break;
            case R.id.btn_c2dm_unreg:
                unregisterC2DM();
                break;
            case R.id.btn_show_lock_screen:
                try {
                    mService.showLockScreen();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.btn_enable_origin_lock_screen:
                // Re-enables the system keyguard through a KeyguardLock created with the tag
                // "keyguard".
                KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                KeyguardManager.KeyguardLock kl = km.newKeyguardLock("keyguard");
                kl.reenableKeyguard();
                Toast.makeText(CMClient.this, "enable original lock screen", Toast.LENGTH_LONG).show();
                break;
            case R.id.btn_report_location:
                // Starts LocationService with the oneshot extra set to true.
                Intent intent = new Intent ();
                intent.setClass(CMClient.this, LocationService.class);
                intent.putExtra("com.teltario.cm.location.oneshot", true);
                startService(intent);
                break;
            case R.id.btn_send_account_info:
                sendAccountInfoBroadcast();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Connection for IDMService. asInterface turns the binder into a proxy; a null result is only
     * logged, so mService stays null.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName pClassName, IBinder pBinder) {
            CMLog.logD("DMClient", "DMService onServiceConnected() starts..........");

            mService = IDMService.Stub.asInterface(pBinder);
            if (mService == null) {
                CMLog.logE(getClass().getSimpleName(), "onServiceConnected(), mService is null!");
            }
        }

        public void onServiceDisconnected(ComponentName pClassName) {
            mService = null;
            // This is called when the connection with the service has been unexpectedly disconnected
            // -- that is, its process crashed.
        }
    };

    /**
     * Connection for the status-notify interface. It registers mDMStateCb as soon as it connects,
     * so state changes start reaching mHandler; a failed registration is only logged.
     */
    private ServiceConnection mSNRConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName pClassName, IBinder pBinder) {
            CMLog.logD("DMClient", "IStatusNotifyRegister onServiceConnected() starts..........");

            mSNRService = IStatusNotifyRegister.Stub.asInterface(pBinder);
            if (mSNRService == null) {
                CMLog.logE(getClass().getSimpleName(), "onServiceConnected(), mService is null!");
            } else {
                try {
                    mSNRService.registerStateCallback(mDMStateCb);
                } catch (RemoteException ex) {
                    CMLog.logE(getClass().getSimpleName(), ex.toString());
                }
            }
        }

        // Tries to unregister the callback before dropping the reference. A RemoteException from
        // the dead process is logged and does not stop the reset.
        public void onServiceDisconnected(ComponentName pClassName) {
            CMLog.logE(getClass().getSimpleName(), "mSNRConnection onServiceDisconnected()");

            try {
                mSNRService.unregisterStateCallback(mDMStateCb);
            } catch (RemoteException ex) {
                CMLog.logE(getClass().getSimpleName(), ex.toString());
            }

            mSNRService = null;
            // This is called when the connection with the service has been unexpectedly disconnected
            // -- that is, its process crashed.
        }
    };



    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        // For any user other than the owner, both connections are cleared so onDestroy skips
        // unbindService, since nothing was bound. The activity then finishes before any UI is
        // built.
        if(UserHandle.myUserId() != UserHandle.USER_OWNER) {
            mSNRConnection=null;
            mConnection=null;
            finish();
            return;
        }
        CMLog.logD( getClass().getSimpleName(), "========================onCreate()========================");

        // mRegMgr and mDMStateCb must exist before initService and initUI: the connection
        // registers the callback, and the button listener reads the registry.
        mRegMgr = CMCRegistryManager.getInstance(this);
        mDMStateCb = new DMServStateCallBack();

        // Binding is asynchronous, so mService stays null until onServiceConnected and early
        // clicks only get the "No Service exists" toast.
        initService();
        initUI();

        CMLog.logD( getClass().getSimpleName(), "onCreate end.....");
    }

    /**
     * Called when the activity starts.
     */
    @Override
    protected void onStart() {
        CMLog.logD( getClass().getSimpleName(), "========================onStart()========================");

        super.onStart();
    }


    @Override
    protected void onResume() {
        CMLog.logD( getClass().getSimpleName(), "========================onResume========================");

        // Load debuggable flag from system property
        CMLog.DEBUG_MORE = SystemProperties.getBoolean("debug.cm.morelog", false);

        super.onResume();
        // onCreate's initUI has already run at this point, so mPollingTV is set.
        mPollingTV.setText(
                 "googleId: " + mRegMgr.getGoogleAccount()
                + "\nasusId: " + mRegMgr.getAsusAccount()
                );

    }

    /**
     * Called when the current activity is being paused.
     * The onPause is the first portion of the pausing and the system calls this method without waiting
     * for the foreground activity to continue.
     * The activity should only do light-weight operations in this method.
     */
    @Override
    protected void onPause() {
        CMLog.logD( getClass().getSimpleName(), "========================onPause()========================");
        super.onPause();
    }

    /**
     * Called just before the activity is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        CMLog.logD( getClass().getSimpleName(), "========================onStop()========================");
    }

    /**
     * The On Destroy activity method.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        CMLog.logD( getClass().getSimpleName(), "========================onDestroy()=========================");

        // destroy callbacks
        try {
            // Unregisters the callback before unbinding, while the proxy can still reach the
            // service.
            if (mSNRService != null)
                mSNRService.unregisterStateCallback(mDMStateCb);
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }

        // unbind Service
        if (mSNRConnection != null)
            this.unbindService(mSNRConnection);
        if (mConnection != null)
            this.unbindService(mConnection);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the most recently delivered intent instead of the one that
        // created the activity.
        setIntent(intent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu pMenu) {
        // Returning false keeps the menu hidden while a session holds the DM button disabled.
        boolean lRet = false;

        if( !mDMButton.isEnabled()) {
            Toast.makeText(this, "Please wait the end of DM Session", Toast.LENGTH_LONG).show();
        } else {
            CMLog.logD(this, "onPrepareOptionsMenu in");
            // The menu is rebuilt every time it is prepared. Item ids 0 to 7 must match the cases
            // in onOptionsItemSelected, and i only sets the display order.
            pMenu.clear();

            int i = 0;
            pMenu.add(Menu.NONE, 0, i++, "Default Tree");
            pMenu.add(Menu.NONE, 1, i++, "DEV Tree");
            pMenu.add(Menu.NONE, 2, i++, "Asus DEV Tree");
            pMenu.add(Menu.NONE, 3, i++, "TMO Mform Tree");
            pMenu.add(Menu.NONE, 4, i++, "TMO Mform Dev Tree");
            pMenu.add(Menu.NONE, 5, i++, "TMO Tree");
            pMenu.add(Menu.NONE, 6, i++, "TMO Lab Tree");
            pMenu.add(Menu.NONE, 7, i++, "Telus Tree");

            lRet = true;
            CMLog.logD(this, "onPrepareOptionsMenu out");
        }

        return lRet;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem pItem) {
        CMLog.logD(this, "onOptionsItemSelected in");
        if ( !mDMButton.isEnabled()) {
            Toast.makeText(this, "Please wait the end of DM Session", Toast.LENGTH_LONG).show();
        } else {
            CMLog.logD(this, "switch");
            // Example: "TMO Tree" was added with id 5, so it maps to R.raw.treetmo.
            int lTreeKind = pItem.getItemId();
            int lTreeRes = -1;
            boolean lRet = true;
            switch (lTreeKind) {
            case 0: // Default Tree
                lTreeRes = R.raw.tree;
                break;
            case 1: // Dev Tree
                lTreeRes = R.raw.treedev;
                break;
            case 2: // Asus Dev Tree
                lTreeRes = R.raw.treeasusdev;
                break;
            case 3: // TMO Mform Tree
                lTreeRes = R.raw.treemform;
                break;
            case 4: // TMO Mform Dev Tree
                lTreeRes = R.raw.treetmodev;
                break;
            case 5: // TMO Tree
                lTreeRes = R.raw.treetmo;
                break;
            case 6: // TMO Lab Tree
                lTreeRes = R.raw.treetmolab;
                break;
            case 7: // Telus Tree
                lTreeRes = R.raw.treetelus;
                break;
            default:
                lRet = false;
                break;
            }

            // An unknown id returns false without touching the tree or the registry.
            if ( !lRet) return lRet;

            CMLog.logD(this, "mRegMgr.getCurrentTree() != tree_kind");
            // A tree is written only when it differs from the one recorded in the registry;
            // choosing the current tree only shows a toast.
            if (mRegMgr.getCurrentTree() != lTreeKind) {
                try {
                    CMLog.logD(this, "mSNRService.destoryEngine();");
                    // The engine is destroyed before the tree file is replaced. If either step
                    // throws, setCurrentTree and the resets below are skipped, so the registry
                    // keeps the old tree.
                    mSNRService.destoryEngine();
                    CMLog.logD(this, "DMUtils.createDMTreeFile(this, tree_res);");
                    CMUtils.createDMTreeFile(this, lTreeRes);
                    mRegMgr.setCurrentTree(lTreeKind);
                    Toast.makeText(this, "Tree has been update, please reboot!", Toast.LENGTH_LONG).show();

                    // Clears the download resume flag, retry count, pending DL session, client
                    // state and update-file flag, so none of them carries over into the new tree.
                    mRegMgr.setDLResume(false);
                    mRegMgr.setRetryCount(0);
                    mRegMgr.setStartDMDLSession(false);
                    mRegMgr.setState(DMClientState.IDLE);
                    mRegMgr.setHasUpdateFile(false);

                    // Closes the activity after a successful switch; the toast above asks for a
                    // reboot.
                    finish();
                } catch (IOException e) {
                    Toast.makeText(this, "Tree Update Fail!", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            else {
                Toast.makeText(this, "Don't Need Update.", Toast.LENGTH_LONG).show();
            }
        }

        // Returns false in every case, whether or not a tree was written.
        return false;
    }

    /*****************************************************************/
    /** Private methods                                            */
    /*****************************************************************/
    private void initUI() {
        ButtonListener lListener = new ButtonListener();
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.main);

        mDMButton = (Button)findViewById(R.id.dmButton);
        mDMButton.setText("start DM Session");
        mDMButton.setEnabled(true);
        mDMButton.setOnClickListener(lListener);

        mDMCancel = (Button)findViewById(R.id.dmCancel);
        mDMCancel.setText("cancel DM Session");
        mDMCancel.setEnabled(false);
        mDMCancel.setOnClickListener(lListener);

        mC2DMRegBut = (Button) findViewById(R.id.btn_c2dm_reg);
        mC2DMRegBut.setOnClickListener(lListener);

        mC2DMUnregBut = (Button) findViewById(R.id.btn_c2dm_unreg);
        mC2DMUnregBut.setOnClickListener(lListener);

        mLockScreenBut = (Button) findViewById(R.id.btn_show_lock_screen);
        mLockScreenBut.setOnClickListener(lListener);
        // This button and the next three are wired to the listener but hidden, so the user never
        // sees them.
        mLockScreenBut.setVisibility(View.GONE);

        mEnableOrgLCBut = (Button) findViewById(R.id.btn_enable_origin_lock_screen);
        mEnableOrgLCBut.setOnClickListener(lListener);
        mEnableOrgLCBut.setVisibility(View.GONE);

        mReportLocaButton = (Button) findViewById(R.id.btn_report_location);
        mReportLocaButton.setText("Report Location");
        mReportLocaButton.setOnClickListener(lListener);
        mReportLocaButton.setVisibility(View.GONE);

        mSendAccountBtn = (Button) findViewById(R.id.btn_send_account_info);
        mSendAccountBtn.setText("send Account Info");
        mSendAccountBtn.setOnClickListener(lListener);
        mSendAccountBtn.setVisibility(View.GONE);

        getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

        // Text view that onResume fills with the account ids.
        mPollingTV = (TextView) findViewById(R.id.tv_polling_time);
    }

    private void initService() {
        // Bind Service
        CMLog.logD(this, "bind IDMService");
        // The status-notify service is bound only when the first bind succeeds. A failed first
        // bind therefore leaves mSNRService null for the activity's whole lifetime.
        if (!bindService(new Intent(IDMService.class.getName()), mConnection, Context.BIND_AUTO_CREATE)) {
            CMLog.logE(getClass().getSimpleName(), "onCreate(), bind service fail!");
        } else {
            CMLog.logD(this, "bind IStatusNotifyRegister");
            if (!bindService(new Intent(IStatusNotifyRegister.class.getName()), mSNRConnection, Context.BIND_AUTO_CREATE)) {
                CMLog.logE(getClass().getSimpleName(), "onCreate(), bind service fail!");
            }
        }
    }

    /**
     * Appends one line to the status text. Used for free-text statuses delivered as message 4.
     */
    private void updateSessionStatusMessage(String pMsg) {
        TextView lTV = (TextView)findViewById(R.id.status);
        lTV.setText(lTV.getText() + "\n" + pMsg);
    }

    /**
     * Compares against enum ordinals, so the int values must follow the declaration order of
     * SessionType and SessionState. An unknown type gives no prefix, and an unknown state changes
     * no buttons. Example: DM with STARTED swaps the buttons, sets the flag, clears the old text
     * and shows "\nDM Session Started".
     */
    private void updateSessionStatusMessage(int pType, int pState) {
        String lMsg = new String();
        if (pType == SessionStateObserver.SessionType.DM.ordinal())
            lMsg = "DM Session ";
        else if(pType == SessionStateObserver.SessionType.DL.ordinal()) // DL Session
            lMsg = "DL Session ";

        if (pState == SessionStateObserver.SessionState.STARTED.ordinal()) {
            lMsg += "Started";
            mDMButton.setEnabled(false);
            mDMCancel.setEnabled(true);
            mDMSessionRunning = true;
        } else if (pState == SessionStateObserver.SessionState.COMPLETE.ordinal()) {
            lMsg += "Completed";
            mDMButton.setEnabled(true);
            mDMCancel.setEnabled(false);
            mDMSessionRunning = false;
        } else if (pState == SessionStateObserver.SessionState.ABORTED.ordinal()) {
            lMsg += "Aborted";
            mDMButton.setEnabled(true);
            mDMCancel.setEnabled(false);
            mDMSessionRunning = false;
        }

        TextView lTV = (TextView)findViewById(R.id.status);
        // Only the start of a DM session clears earlier text; a DL session start is appended below
        // the DM lines.
        if (pType == SessionStateObserver.SessionType.DM.ordinal()
                && pState == SessionStateObserver.SessionState.STARTED.ordinal()) {
            lTV.setText("");
        }
        lTV.setText(lTV.getText() + "\n" + lMsg);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent pEvent) {
        // While a session runs, only BACK key-down events are consumed. Other keys and all key-up
        // events go to the superclass.
        if (mDMSessionRunning && pEvent.getAction() == KeyEvent.ACTION_DOWN) {
            switch (pEvent.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                CMLog.logD(this, "KEYCODE_BACK down");
                TextView lTV = (TextView)findViewById(R.id.status);
                lTV.setText(lTV.getText() + "\nPlease wait");
                // return to avoid process other key
                return true;
            }
        }

        return super.dispatchKeyEvent(pEvent);
    }

    private void registerC2DM() {
        Log.d("CMClient", "===== registerC2DM");
        // Registers with C2DMessaging for a fixed sender account.
        C2DMessaging.register(this, "c2dm-sender@mail.example");
    }

    private void unregisterC2DM() {
        Log.d("CMClient", "===== unregisterC2DM");
        // For the app to receive a broadcast when the device is associated
        // with or dissociated from a Google account, declare paired
        // BroadcastReceiver components to process the following Intents:
        //
        // com.google.android.c2dm.intent.REGISTRATION
        // com.google.android.c2dm.intent.UNREGISTRATION
        Intent lIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
        // Passes a broadcast PendingIntent under the "app" extra, built from an empty Intent with
        // request code 0, then sends the unregister request as a service intent.
        lIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
        startService(lIntent);
    }

    /*****************************************************************/
    /** Service callbacks                                          */
    /*****************************************************************/
    // implementation for DMServiceStateCallback
    class DMServStateCallBack extends IDMServiceStateCallback.Stub {

        public DMServStateCallBack() {
        }

        /**
         * Called on a binder thread, so it posts a what-3 Message instead of touching views;
         * mHandler forwards it to updateSessionStatusMessage(int, int).
         */
        public void stateChange(int pType, int pState) throws RemoteException {

            Message msg = new Message();
            msg.what = 3;
            msg.arg1 = pType;
            msg.arg2 = pState;
            mHandler.sendMessage(msg);
        }

        /**
         * Also called on a binder thread; the what-4 Message reaches the String overload of
         * updateSessionStatusMessage.
         */
        public void notifyStatus(String pMsg) throws RemoteException {
            Message msg = new Message();
            msg.what = 4;
            msg.obj = pMsg;
            mHandler.sendMessage(msg);
        }
    };

    /**
     * Broadcasts a fixed byte payload, converted from a hex literal, under the AccountInfo extra.
     * Nothing from the account registry is included.
     */
    private void sendAccountInfoBroadcast() {
        CMLog.logD("CMClient", "sendAccountInfoBroadcast()");
        Intent lIntent = new Intent("com.teltario.webstorage.id");
        lIntent.putExtra("AccountInfo",
                HexDump.hexStringToByteArray("62A0A056EDEBA770E6E2BBB9DDD699B25BD5B1701B875BEB018FFE5FC4CD9D8C3A71E66E571C4DFD5AF4F1F339A7024F086E856E7E78FE37FF5BEC5F43E82CDED95F8DD40C1B2AB0909862FB5FEA97805037376A41F85F347E5A2396ED669F044B49C833CCBD0C7576CCC8F47C2BAB6EBD8D9A008DFB106B98014EC6958528AB570AEECF63C853A87380F4EBC18D46E20CD40B5B2FF3970BE54B22712F2E17CBD3DD9E1957585CA74039A8E5CFEC7DD03111F1AA6D85856300E1DF9C6C6DC454D3E20CF91E497B1C1480335552A0179537DFD33BC43488D463FEE5BECBC6CE704465F42A14F56334E0EF4BAD53EE59856BD2296A32D07919C9B011FC19A072A5ACCDD729D295CF09BFC9F5F706A1F612")
                );
        sendBroadcast(lIntent);
    }
}
