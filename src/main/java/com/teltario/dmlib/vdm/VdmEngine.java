package com.teltario.dmlib.vdm;

import android.content.Context;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.teltario.dmlib.mo.DMAcc;
import com.teltario.dmlib.syncml.pack.NIMessage;
import com.teltario.dmlib.tree.DMTree;
import com.teltario.dmlib.util.DMLog;

import java.util.HashMap;
import java.util.Iterator;

/**
 * All engine state is held in static fields. Constructing a second engine replaces the context,
 * factories and notifier that the static getters return.
 */
public class VdmEngine {

	private static MmiFactory mMmiFactory;
	private static Context mContext;
	private static PLFactory mPlFactory;
	private static DMAcc mDMAcc;
	private static SessionStateNotifier mSscNotifier;
	private static Looper mScheduleLooper;
	private static TaskScheduler mTaskScheduler;
	private boolean destroyed;

	/**
	 * The constructor to create a VDM engine.
	 * 
	 * @param context
	 *            application context
	 * @param mmiFactory
	 *            user interface factory
	 * @param plFactory
	 *            platform factory
	 */
	public VdmEngine(Context context, MmiFactory mmiFactory, PLFactory plFactory) {
		mContext = context;
		mMmiFactory = mmiFactory;
		mPlFactory = plFactory;
		mSscNotifier = new SessionStateNotifier();
		destroyed = false;
	}
	
	
	/**
	 * Destroy the engine in advance.
	 */
	public void destroy() {
		// Tears down only once; later calls only log. It reads mScheduleLooper, which start()
		// assigns, so start() must have run first. Quitting the looper stops the scheduler thread
		// from handling further messages.
		DMLog.logD("VdmEngine", "========== VdmEngine.destroy() ==========");
		if (!destroyed) {
			mSscNotifier.terminate();
			mScheduleLooper.quit();
			DMTree.getDMTree().destory();
			destroyed = true;
		} else {
			DMLog.logD("VdmEngine", "Engine has Destoried!!");
		}
	}

	/**
	 * VDM Engine start.
	 * 
	 * @throws VdmException
	 *             if the engine has already been destroyed.
	 */
	public void start() throws VdmException {
		// Every trigger method posts to mTaskScheduler, which is assigned here, so start() must
		// run before any of them. An engine that has been destroyed cannot be restarted.
		DMLog.logD("VdmEngine", "=========== VdmEngin.start() ===========");
		if (destroyed) {
			throw new VdmException("Engine has destoried!!");
		}
		/* start TaskScheduler Thread */
		HandlerThread scheduleThread = new HandlerThread("TaskScheduler", Process.THREAD_PRIORITY_BACKGROUND);
		scheduleThread.start();
		// getLooper() waits until the new thread has prepared its looper, so the scheduler never
		// receives a looper that is not ready.
		mScheduleLooper = scheduleThread.getLooper();
		mTaskScheduler = TaskScheduler.getInstance(mScheduleLooper, mSscNotifier, mPlFactory);
	}

	/**
	 * End an ongoing engine session.
	 * 
	 * @throws VdmException
	 */
	public void cancelSession() throws VdmException {
		mTaskScheduler.cancelSession();
	}

	/**
	 * Query if a session is ongoing.
	 * 
	 * @return False if a session is ongoing. Returns true if no
	 *         session is ongoing.
	 */
	public boolean isIdle() {
		// Only STARTED counts as busy; every other last state reports idle.
		if (mSscNotifier.mLastState != SessionStateObserver.SessionState.STARTED) {
			return true;

		} else {
			return false;
		}
	}

	/**
	 * Trigger a DM session.
	 * 
	 * @param account
	 *            the DMAccount to engage.
	 * @param genericAlertType
	 *            the generic alert type.
	 * @param message
	 *            the NI message (if any).
	 * @param initiator
	 *            DM Session trigger
	 *            
	 * @throws VdmException
	 */
	public void triggerDMSession(String account, String genericAlertType, byte[] message, SessionInitiator initiator)
			throws VdmException {
		// With no initiator, a bare what=0 message is posted. With an initiator, only the
		// user-request id posts a session, tagged requestFromUser="1"; any other initiator posts
		// nothing. account, genericAlertType and message are not read here.
		if (initiator == null) {
			mTaskScheduler.sendEmptyMessage(0);
		} else {
			if ("com.teltario.dm.RequestFromUser".equals(initiator.getId())) {
				Bundle args = new Bundle();
				args.putString("requestFromUser", "1");
				Message msg = new Message();
				msg.obj = initiator;
				msg.setData(args);
				msg.what = 0;
				mTaskScheduler.sendMessage(msg);
			}
		}
	}

	public void triggerC2dmIDSession(String google_reg_id, String c2dm_reg_id, String c2dm_reg_app_name,
			String senderid, SessionInitiator initiator) {
		triggerSendIDSession(google_reg_id, null, c2dm_reg_id, c2dm_reg_app_name, senderid, null, initiator);
	}

	public void triggerAsusSession(String session_id, String session_id_app_name, SessionInitiator initiator){
		triggerSendIDSession(null, session_id, null, session_id_app_name, null, null, initiator);
	}
	
	
	/**
	 * Puts the marker in the Google slot, so triggerSendIDSession sets that slot's flag to "1" and
	 * clears the Google id. viab_id travels as the Asus account.
	 */
	public void triggerAsusParentIdSession(String viab_id, String vibe_reg_app_name, SessionInitiator initiator){
		String google_account = "ParenttLock.pl";
		triggerSendIDSession(google_account, viab_id, null, vibe_reg_app_name, null, null, initiator);
	}
	
	/**
	 * Puts the marker in the Asus slot and passes viab_id through the c2dm_reg_id slot.
	 */
	public void triggerGoogleParentIdSession(String google_reg_id, String viab_id, String vibe_reg_app_name,
			String senderid, SessionInitiator initiator){
		String asus_account = "ParenttLock.pl";
		triggerSendIDSession(google_reg_id, asus_account, viab_id, vibe_reg_app_name, senderid, null, initiator);
	}

	/**
	 * Builds one what=0 message: all ids go in its Bundle and the initiator goes in obj. Null
	 * arguments are stored as null entries, so every key is always present.
	 */
	public void triggerSendIDSession(String google_acc, String asus_acc, String c2dm_reg_id, String c2dm_reg_app_name,
			String senderid, String cpuid, SessionInitiator initiator) {
		Bundle args = new Bundle();
		args.putString("c2dm_reg_id", c2dm_reg_id);
		args.putString("c2dm_reg_app_name", c2dm_reg_app_name);
		
		/* "ParenttLock.pl" in an account slot marks a parent-lock request */
		if( ("ParenttLock.pl").equals(google_acc) || ("ParenttLock.pl").equals(asus_acc) ){
	
			// The marker itself is never sent on. The slot holding it is set to null, and a flag
			// key gets "1" in its place.
			String gg_acc_send1 = (("ParenttLock.pl").equals(google_acc))?"1":null;
			args.putString("parent_account_asus", gg_acc_send1);
			google_acc = (("ParenttLock.pl").equals(google_acc))?null:google_acc;
	
			String asus_acc_send1 = (("ParenttLock.pl").equals(asus_acc))?"1":null;
			args.putString("parent_account_google", asus_acc_send1);
			asus_acc = (("ParenttLock.pl").equals(asus_acc))?null:asus_acc;
		
		}else {
			// Both flags are put as null, so the keys exist in either case.
			args.putString("parent_account_asus", null);
			args.putString("parent_account_google", null);
		}
		args.putString("google_reg_id", google_acc);
		args.putString("vibe_reg_id", asus_acc);
		args.putString("senderid", senderid);
		args.putString("cpuid", cpuid);
		
		Message msg = new Message();
		msg.obj = initiator;
		msg.setData(args);
		msg.what = 0;
		mTaskScheduler.sendMessage(msg);

	}

	/**
	 * The NIA DM session is triggered by the DM notification package.
	 * 
	 * @param message
	 *            the NI message from the notification package.
	 * @param initiator
	 *            DM Session trigger
	 * @param handler
	 *            callback to notify UI and receive UI result.
	 * @throws VdmException
	 */
	public void triggerNIADmSession(byte[] message, SessionInitiator initiator, NIAMsgHandler handler)
			throws VdmException {
		// A parse exception is only logged; it and a null result both end in one VdmException.
		NIMessage nia_msg = null;
		try {
			nia_msg = NIMessage.parse(message);
		} catch (Exception e) {
			DMLog.logException(e);

		}
		if (nia_msg == null) {
			throw new VdmException("Failed to parse NI message");
		}
		/*
		 * Matching the server with in DMAcc
		 */
		String version = nia_msg.getVersion();
		// The version must be a decimal string. A non-numeric value throws NumberFormatException,
		// which is not wrapped. The value is scaled and truncated: "1.2" becomes 12, and "1.25"
		// also becomes 12.
		double v = Double.parseDouble(version);

		short nia_version = (short) (int) (v * 10);
		String nia_server = nia_msg.getServerIdentifier();
		boolean ishave_acc = false;
		// Accounts are scanned in HashMap order and the first one whose server id matches wins.
		// mDMAcc keeps that account for notifyNIASessionProceed.
		HashMap<String, DMAcc> all_acc = DMAcc.getInstances();
		Iterator<String> acc_iter = all_acc.keySet().iterator();
		while (acc_iter.hasNext()) {
			String accname = acc_iter.next();
			DMAcc dmAcc = all_acc.get(accname);
			mDMAcc = dmAcc;
			DMLog.logD("VdmEngine", "=============== mDMAcc.getServerID(): " + mDMAcc.getServerID());
			if (dmAcc.getServerID().equals(nia_server)) {
				ishave_acc = true;
				break;
			}
		}
		if (ishave_acc) {
			/* start NI Trigger Notification. */
			String vendorInfo = nia_msg.getVendorInfo();
			// The UI mode is an index into UIMode's declaration order, so reordering that enum
			// changes its meaning. Out-of-range values are rejected instead of indexing past the
			// array.
			NIAMsgHandler.UIMode[] uiModes = NIAMsgHandler.UIMode.values();
			int uiMode = nia_msg.getUIMode();
			if (uiMode < 0 || uiMode >= uiModes.length) {
				throw new VdmException("Invalid UI mode in NI message: " + uiMode);
			}
			// Vendor info is encoded with the platform default charset.
			handler.notify(uiModes[uiMode], nia_version,
					vendorInfo == null ? null : vendorInfo.getBytes(), initiator);
		} else {
			throw new VdmException("No '" + nia_server + "' exists in DMAcc");
		}

	}

	/**
	 * Trigger a report session.
	 * 
	 * @param uriPath
	 *            the URI the report is about.
	 * @param reasonCode
	 *            the reason code of the report session.
	 * @param account
	 *            the DMAccount.
	 * @param genericAlertType
	 *            the generic alert type.
	 * @param correlator
	 *            specify an ID to correlate the correct report session.
	 * @param initiator
	 *            DM Session trigger
	 */
	public void triggerReportSession(String uriPath, int reasonCode, String account, String genericAlertType,
			String correlator, SessionInitiator initiator) {
		// what=4 is a report. arg1 carries the reason code and obj a two-element array {uriPath,
		// genericAlertType}. account, correlator and initiator are not sent.
		// VdmFumo.triggerReportSession builds the same layout.
		Message msg = new Message();
		msg.what = 4;
		msg.arg1 = reasonCode;

		String reportInfo[] = new String[2];
		reportInfo[0] = uriPath;
		reportInfo[1] = genericAlertType;
		msg.obj = reportInfo;
		mTaskScheduler.sendMessage(msg);

	}

	/**
	 * This function notifies the engine to proceed the paused NIA session after
	 * UI user result is generated.
	 * 
	 * @throws VdmException
	 */
	public void notifyNIASessionProceed() throws VdmException {
		Message msg = new Message();
		// what=1 resumes the paused session for the account matched by the last
		// triggerNIADmSession.
		msg.what = 1;
		msg.obj = mDMAcc;
		mTaskScheduler.sendMessage(msg);
	}

	/**
	 * Register a session observer.
	 * 
	 * @param observer
	 *            callback to observe the session status
	 * @return true if success, false for failure
	 */
	public boolean registerSessionStateObserver(SessionStateObserver observer) {
		return mSscNotifier.registerObserver(observer);
	}

	/**
	 * Unregister a session observer.
	 * 
	 * @param observer
	 * @return
	 */
	public boolean unregisterSessionStateObserver(SessionStateObserver observer) {
		return mSscNotifier.unregisterObserver(observer);
	}

	/**
	 * Set the default log level; debug logging is enabled only for DEBUG.
	 * 
	 * @param logLevel
	 */
	public void setDefaultLogLevel(VdmLogLevel logLevel) {
		// Any level other than DEBUG, including null, turns debug logging off.
		if (VdmLogLevel.DEBUG.equals(logLevel)) {
			DMLog.DEBUG = true;
		} else {
			DMLog.DEBUG = false;
		}
	}

	/**
	 * Get the current DMAccount if any.
	 * 
	 * @return the current DMAccount.
	 */
	public String getCurrentAccount() {
		return null;
	}

	/**
	 * Get the persistence storage handler
	 * 
	 * @return the current PLStorage instance
	 */
	public static PLStorage getStorage() {
		// These static getters need the constructor to have run; before that mPlFactory is null
		// and they throw NullPointerException.
		return mPlFactory.getStorage();
	}

	/**
	 * Get the current PLRegistry instance
	 * 
	 * @return the PLRegistry instance
	 */
	public static PLRegistry getRegistry() {
		return mPlFactory.getRegistry();
	}

	/**
	 * Get the current PLDlPkg instance
	 * 
	 * @return the PLDlPkg instance
	 */
	public static PLDlPkg getDownloadPkg() {
		return mPlFactory.getDownloadPkg();
	}

	/**
	 * Get the current MmiFactory instance
	 * 
	 * @return the MMIFactory instance
	 */
	public static MmiFactory getMmiFactory() {
		return mMmiFactory;
	}

	public static Context getContext() {
		return mContext;
	}

}
