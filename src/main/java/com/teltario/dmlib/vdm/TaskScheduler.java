/*
 * Runs device-management work on a Looper thread: handleMessage dispatches on msg.what to one of
 * five request kinds, which are client-initiated or network-initiated SyncML DM sessions, download
 * resume, download confirmation, and a client session carrying a generic alert.
 * handleTriggerSession builds the first client package, sends it over HTTP and loops. Each reply
 * goes through handleResponse, which parses and checks it and lets DMClientCommunicator produce
 * the next outgoing package; when no package comes back, it persists the DM tree. Progress and
 * failures go to the shared SessionStateNotifier, and failures are also appended to a size-capped
 * connection error log. The three-argument getInstance must run before the no-argument one returns
 * a usable instance.
 */
package com.teltario.dmlib.vdm;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.teltario.dmlib.fumo.FotaDLExecuter;
import com.teltario.dmlib.fumo.FotaDLExecuter.FumoHandleType;
import com.teltario.dmlib.fumo.FotaDLExecuter.Status;
import com.teltario.dmlib.fumo.FumoExecHandler;
import com.teltario.dmlib.mo.DMAcc;
import com.teltario.dmlib.syncml.dm.ClientSessionHandler;
import com.teltario.dmlib.syncml.dm.DMClientCommunicator;
import com.teltario.dmlib.syncml.dm.message.description.Item;
import com.teltario.dmlib.syncml.dm.message.description.Meta;
import com.teltario.dmlib.syncml.exception.DMException;
import com.teltario.dmlib.syncml.exception.MsgParseException;
import com.teltario.dmlib.syncml.exception.SyncMLException;
import com.teltario.dmlib.syncml.message.SyncMLMsgParser;
import com.teltario.dmlib.syncml.message.command.Alert;
import com.teltario.dmlib.syncml.message.command.BaseCommand;
import com.teltario.dmlib.syncml.message.common.Source;
import com.teltario.dmlib.syncml.message.container.SyncML;
import com.teltario.dmlib.syncml.pack.BearerPackage;
import com.teltario.dmlib.syncml.pack.ClientPackage;
import com.teltario.dmlib.transport.HttpLinkChannel;
import com.teltario.dmlib.tree.DMTree;
import com.teltario.dmlib.util.DMLog;
import com.teltario.dmlib.vdm.PLStorage.AccessMode;
import com.teltario.dmlib.vdm.PLStorage.ItemType;
import com.teltario.dmlib.vdm.SessionStateObserver.SessionErrCode;
import com.teltario.dmlib.vdm.SessionStateObserver.SessionState;
import com.teltario.dmlib.vdm.SessionStateObserver.SessionType;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/*****************************************************************************
 * TaskScheduler.java
 * - A task scheduler worker.
 *
 ******************************************************************************/ 
public class TaskScheduler extends Handler {
	
	/**
	 * Set only by a user-initiated trigger that carries an initiator, passed along with every DM
	 * notification, and cleared once the session completes or aborts.
	 */
	private static SessionInitiator mInitiator;
	private static SessionStateNotifier mSscNotifier;
	private static PLFactory mPlFactory;
	private static TaskScheduler mScheduler;
	private static PLStorage mStorage;
	/**
	 * Single slot: a later call to addPendingMessage overwrites an earlier one that was not yet
	 * replayed.
	 */
	private Message mPendingMessage = null;
	/**
	 * Volatile because cancelSession may be called from another thread while the session loop runs
	 * on the looper thread.
	 */
	private volatile boolean mCancelled;
	
	private TaskScheduler(Looper scheduleLooper, SessionStateNotifier sscNotifier) {
		super(scheduleLooper);
	}
	
	/**
	 * Each call builds a new scheduler on the given looper and replaces the static instance,
	 * notifier and factory, so earlier references keep pointing at the old handler.
	 */
	public static TaskScheduler getInstance(Looper looper, SessionStateNotifier sscNotifier,
			PLFactory plFactory) {
		mScheduler = new TaskScheduler(looper, sscNotifier);
		
		mPlFactory = plFactory;
		mSscNotifier = sscNotifier;
		return mScheduler;
	}
	
	/**
	 * Returns null until the three-argument getInstance has run.
	 */
	public static TaskScheduler getInstance() {
		return mScheduler;
	}
	
	/**
	 * Failures on the DM paths carry a numeric session error code as the exception message, which
	 * is parsed back with Integer.parseInt to pick the SessionErrCode reported as ABORTED.
	 */
	@Override
	public void handleMessage(Message msg) {
		switch(msg.what) {
		case 0: // user initiated DM session
			try{
				DMLog.logD("TaskScheduler", "======== USER_INITIAL_TRIGGER_DM_SESSION ========");
				// With an initiator attached, the bundle extras are forwarded as extData in a
				// fixed order; index 5 holds the cpuid value later checked by
				// notifySecretCpuIdForUnlock.
				if(msg.obj != null){
					mInitiator = (SessionInitiator)msg.obj;
					
					String[] extData = {msg.getData().getString("c2dm_reg_id"),
							msg.getData().getString("c2dm_reg_app_name"),
							msg.getData().getString("vibe_reg_id"),
							msg.getData().getString("google_reg_id"),
							msg.getData().getString("senderid"),
							msg.getData().getString("cpuid"),
							msg.getData().getString("parent_account_asus"),
							msg.getData().getString("parent_account_google"),
							msg.getData().getString("requestFromUser")
					};
					
					handleTriggerSession(ClientPackage.AlertInitialCode.CLIENT_INITIAL, null, null, extData);
				}else{
					handleTriggerSession(ClientPackage.AlertInitialCode.CLIENT_INITIAL, null, null);
				}
			} catch (SyncMLException ex) {
				DMLog.logException(ex);
				mSscNotifier.notify(SessionType.DM, SessionState.ABORTED,
						SessionErrCode.fromErrCode(Integer.parseInt(ex.getMessage())), mInitiator);
				// Cleared here because the abort did not pass through handleTriggerSession's own
				// cleanup.
				mInitiator = null;
			} catch (UnsupportedEncodingException ex) {
				DMLog.logException(ex);
				mSscNotifier.notify(SessionType.DM, SessionState.ABORTED,
						SessionErrCode.fromErrCode(Integer.parseInt(ex.getMessage())), mInitiator);
				mInitiator = null;
			}
			
			break;
		case 1: // network initiated DM session
			try{
				// The account comes from msg.obj, because only CLIENT_INITIAL triggers replace
				// dmAcc with a stored account.
				handleTriggerSession(ClientPackage.AlertInitialCode.NETWORK_INITIAL, (DMAcc)msg.obj, null);
			} catch (SyncMLException ex) {
				DMLog.logException(ex);
				mSscNotifier.notify(SessionType.DM, SessionState.ABORTED,
						SessionErrCode.fromErrCode(Integer.parseInt(ex.getMessage())), null);
			} catch (UnsupportedEncodingException ex) {
				DMLog.logException(ex);
				mSscNotifier.notify(SessionType.DM, SessionState.ABORTED,
						SessionErrCode.fromErrCode(Integer.parseInt(ex.getMessage())), null);
			}
			break;
		case 2: // resume a download session
			FotaDLExecuter dlHandler = (FotaDLExecuter)msg.obj;
			
			// The handle type saved in the registry must name a FumoHandleType constant; an
			// unknown name makes valueOf throw IllegalArgumentException, which is reported as
			// ERROR_BAD_DD.
			String handleType = VdmEngine.getRegistry().getStringValue(FumoExecHandler.PREF_FOTA_HANDLE_TYPE);
			if (!TextUtils.isEmpty(handleType)) {
				try {
					dlHandler.setHandleType(FumoHandleType.valueOf(handleType));
					boolean canResume = dlHandler.findStatus();
					if (canResume) {
						mSscNotifier.notify(SessionType.DL, SessionState.STARTED, SessionErrCode.ERROR_CODE_OK, null);
					} else {
						DMLog.logE("TaskScheduler", "Can't resume. handleType = " + handleType);
						mSscNotifier.notify(SessionType.DL, SessionState.ABORTED, SessionErrCode.ERROR_BAD_DD, null);
					}
				} catch (IllegalArgumentException e) {
					DMLog.logE("TaskScheduler", "Unknow handleType");
					mSscNotifier.notify(SessionType.DL, SessionState.ABORTED, SessionErrCode.ERROR_BAD_DD, null);
				}
			} else {
				DMLog.logE("TaskScheduler", "handleType is null");
				mSscNotifier.notify(SessionType.DL, SessionState.ABORTED, SessionErrCode.ERROR_BAD_DD, null);
			}
			
			break;
		case 3: // download confirmed
			
			FotaDLExecuter confirmedDLHandler = (FotaDLExecuter)msg.obj;
			// msg.arg1 is taken as the ordinal of FumoHandleType, so for example arg1 = 0 selects
			// the first declared constant.
			confirmedDLHandler.setHandleType(FumoHandleType.values()[msg.arg1]);
			confirmedDLHandler.setStatus(Status.CONFIRM_DOWNLOAD);
			mSscNotifier.notify(SessionType.DL, SessionState.STARTED, SessionErrCode.ERROR_CODE_OK, null);
			
			break;
		case 4: // client session carrying a generic alert (1226)
			try{
				// The first key the HashMap iterator yields picks the account; with several
				// accounts that order is not defined by HashMap.
				HashMap<String, DMAcc> accMap = DMAcc.getInstances();
				Iterator<String> iterator = accMap.keySet().iterator();
				DMAcc dmAcc = null;
				boolean hasAcc = iterator.hasNext();
				if(hasAcc){
					String key = iterator.next();
					dmAcc = accMap.get(key);
				}else{
					DMLog.logD("TaskScheduler", "No DMAcc exists.");
					throw new SyncMLException(SessionErrCode.ERROR_TREE_NODE_MISSING.getErrCodeStr());
				}				
				
				ClientPackage pkgOne = new ClientPackage(ClientPackage.AlertInitialCode.CLIENT_INITIAL, dmAcc);
				
				Meta meta = new Meta();
				meta.setFormat("int");
				// msg.obj must be a String array with at least two entries: index 1 is the meta
				// type and index 0 the source LocURI set below.
				meta.setType(((String[])msg.obj)[1]);
				meta.setTag("Mark","indeterminate", "xmlns", "syncml:metinf");
				
				Item item = new Item();
				item.setSource(new Source(((String[])msg.obj)[0]));
				item.setMeta(meta);
				// The alert data is msg.arg1 as decimal text, matching the "int" meta format.
				item.setData(String.valueOf(msg.arg1));
				
				com.teltario.dmlib.syncml.message.command.Alert alert = new Alert();
				alert.setCmdID("3");
				alert.setAlertCode(1226);
				alert.addItem(item);

				pkgOne.addCommand(alert);
				
				// Passing the prebuilt package makes handleTriggerSession skip building its own
				// first package.
				handleTriggerSession(ClientPackage.AlertInitialCode.CLIENT_INITIAL, null, pkgOne);
			} catch (SyncMLException ex) {
				DMLog.logException(ex);
				mSscNotifier.notify(SessionType.DM, SessionState.ABORTED,
						SessionErrCode.fromErrCode(Integer.parseInt(ex.getMessage())), null);
			} catch (UnsupportedEncodingException ex) {
				DMLog.logException(ex);
				mSscNotifier.notify(SessionType.DM, SessionState.ABORTED,
						SessionErrCode.fromErrCode(Integer.parseInt(ex.getMessage())), null);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Reports the end of a download session to the same notifier as DM sessions, without an
	 * initiator.
	 */
	public void onFinishDL(SessionState state, SessionErrCode lastError) {
		
		mSscNotifier.notify(SessionType.DL, state, lastError, null);
		
	}
	
	/**
	 * Only sets a flag; the session loop checks it after handling a reply and before the next
	 * send, so an exchange already in flight still finishes.
	 */
	public void cancelSession() {
		mCancelled = true;
	}

	/**
	 * The stored message is sent 100 ms after the next DM session completes, but not after an
	 * aborted one.
	 */
	public void addPendingMessage(Message msg) {
		DMLog.logI("TaskScheduler", "add message to pending: "+msg.what);
		mPendingMessage = msg;
	}

	private void handleTriggerSession(ClientPackage.AlertInitialCode initialCode, DMAcc dmAcc, ClientPackage pkgOne) throws SyncMLException, UnsupportedEncodingException {
		handleTriggerSession(initialCode, dmAcc, pkgOne, null);
	}
	
	/**
	 * Precondition: dmAcc must be non-null for NETWORK_INITIAL, since its server address is used
	 * without a check.
	 */
	private void handleTriggerSession(ClientPackage.AlertInitialCode initialCode, DMAcc dmAcc, ClientPackage pkgOne, String[] extData) throws SyncMLException, UnsupportedEncodingException {
		
		HashMap<String, DMAcc> accMap = DMAcc.getInstances();
		Iterator<String> iterator = accMap.keySet().iterator();
		String errCode = null;
		boolean isDMSessionAborted = false;
		
		// For client-initiated sessions any dmAcc argument is replaced by the first stored
		// account; with none stored the session fails with ERROR_TREE_NODE_MISSING before STARTED
		// is sent.
		if(initialCode == ClientPackage.AlertInitialCode.CLIENT_INITIAL){
			boolean hasAcc = iterator.hasNext();
			if(hasAcc){
				String key = iterator.next();
				dmAcc = accMap.get(key);
			}else{
				DMLog.logD("TaskScheduler", "No DMAcc exists.");
				throw new SyncMLException(SessionErrCode.ERROR_TREE_NODE_MISSING.getErrCodeStr());
			}
		}
		
		/*Pkg #1*/

		if(pkgOne == null){
			if(extData != null)
				pkgOne = new ClientPackage(initialCode, dmAcc, extData);
			else
				pkgOne = new ClientPackage(initialCode, dmAcc);
		}
		DMLog.logD("TaskScheduler", "Package One:" + pkgOne.getSyncML().toString());
		
		/*Pkg #1*/
		HttpLinkChannel httpLink = new HttpLinkChannel();
		// Reset before STARTED so a cancel from an earlier session cannot abort this one.
		mCancelled = false;
		mSscNotifier.notify(SessionType.DM, SessionState.STARTED, SessionErrCode.ERROR_CODE_OK, mInitiator);
		byte[] pkgOneContent = null;
		// The config flag picks the wire format: binary WBXML bytes or the XML text encoded as
		// UTF-8.
		if(VdmConfig.getInstance().getEncodeWBXMLMsg())
			pkgOneContent = pkgOne.getSyncML().toByteArray("utf-8");
		else
			pkgOneContent = pkgOne.getSyncML().toString().getBytes("utf-8");
		BearerPackage bearerPkgOne = new BearerPackage(new HashMap<String, String>(), pkgOneContent);
		BearerPackage rcvBearerPkg = httpLink.sendSyncMLMsg(dmAcc.getServAddr(), bearerPkgOne);
		// A null reply from sendSyncMLMsg ends the loop and falls through to the
		// ERROR_COMMS_NON_FATAL abort below.
		while (rcvBearerPkg != null) {
			try {
				BearerPackage outPkg = handleResponse(rcvBearerPkg, pkgOne, dmAcc, httpLink, extData);
				// shutdown DM session flow
				if (outPkg == null) {
					return;
				} else if (mCancelled) {
					throw new SyncMLException(SessionErrCode.ERROR_ABORT.getErrCodeStr());
				} else {
					rcvBearerPkg = httpLink.sendSyncMLMsg(dmAcc.getServAddr(), outPkg);
					// Carries the HMAC mode of the outgoing package over to the reply it produced.
					if ( (outPkg.isHmacInUse()) && (rcvBearerPkg != null) ) {
						rcvBearerPkg.setHmacInUse(true);
					}
				}
			} catch (SyncMLException ex) {
				DMLog.logException(ex);
				isDMSessionAborted = true;
				errCode = ex.getMessage();
				recordErrCodeStack(ex);
			} catch (IllegalStateException ex) {
				DMLog.logException(ex);
				isDMSessionAborted = true;
				errCode = SessionErrCode.ERROR_INTERNAL.getErrCodeStr();
				recordErrCodeStack(ex);
			} catch (IllegalArgumentException ex) {
				DMLog.logException(ex);
				isDMSessionAborted = true;
				errCode = SessionErrCode.ERROR_INVALID_CALL.getErrCodeStr();
				recordErrCodeStack(ex);
			} catch (MsgParseException ex) {
				DMLog.logException(ex);
				isDMSessionAborted = true;
				errCode = SessionErrCode.ERROR_SYNCML_PARSE.getErrCodeStr();
				recordErrCodeStack(ex);
			} catch (IOException ex) {
				DMLog.logException(ex);
				isDMSessionAborted = true;
				errCode = SessionErrCode.ERROR_INTERNAL.getErrCodeStr();
				recordErrCodeStack(ex);
			} catch (DMException ex) {
				DMLog.logException(ex);
				isDMSessionAborted = true;
				errCode = ex.getMessage();
				recordErrCodeStack(ex);
			}
			// Every caught exception ends the session after one notification; none lead to a retry
			// of the exchange.
			if (isDMSessionAborted) {
				mSscNotifier.notify(SessionType.DM, SessionState.ABORTED, SessionErrCode.fromErrCode(Integer.parseInt(errCode)), mInitiator);
				mInitiator = null;
				return;
			}
		}
		// Reached only when a send returned no reply, whether for the first package or a later
		// one.
		mSscNotifier.notify(SessionType.DM, SessionState.ABORTED, SessionErrCode.ERROR_COMMS_NON_FATAL, mInitiator);
		mInitiator = null;
	}
	
	/**
	 * Appends a timestamped entry with the exception text and one line per stack frame, followed
	 * by a blank line, to the CONN_ERROR item, then checks the item's total size.
	 */
	private void recordErrCodeStack(Throwable e) {
		StringBuffer errorSB = new StringBuffer();
		FileOutputStream fos = null;
		FileInputStream fis = null;
		mStorage = VdmEngine.getStorage();
		// Date.toString gives the local-time stamp that separates entries.
		errorSB.append("[" + new Date(System.currentTimeMillis()).toString() + "]" + "\n");
		errorSB.append(e.toString() + "\n");
		StackTraceElement[] st = e.getStackTrace();
		for (int i = 0; i < st.length; i++) {
			errorSB.append(st[i].toString() + "\n");
		}
		errorSB.append("\n");
		try {
			fos = mStorage.openOutputStream(ItemType.CONN_ERROR, AccessMode.APPEND);
			fos.write(errorSB.substring(0, errorSB.length()).getBytes());
		} catch (FileNotFoundException ex) {
			DMLog.logException(ex);
		} catch (IOException ex) {
			DMLog.logException(ex);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ex) {
					DMLog.logException(ex);
				}
			}
		}
		try {
			fis = mStorage.openInputStream(ItemType.CONN_ERROR);
			byte[] buffer = new byte[4096];
			int totalBytes = 0;
			// Counts the whole item by reading it in 4096-byte chunks until read returns a
			// non-positive value.
			for (int n = fis.read(buffer); n > 0; n = fis.read(buffer)) {
				totalBytes += n;
			}
			// Reset the connection error log file when the total size exceeds 1MB
			if (totalBytes > 1024 * 1024) {
				mStorage.delete(ItemType.CONN_ERROR);
			}
		} catch (FileNotFoundException ex) {
			DMLog.logException(ex);
		} catch (IOException ex) {
			DMLog.logException(ex);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ex) {
					DMLog.logException(ex);
				}
			}
		}
	}
	
	/**
	 * Returns null when the content type is missing or matches neither SyncML DM type;
	 * handleResponse turns that null into a MsgParseException.
	 */
	private SyncML parseRcvMsg(InputStream in, String contentType, HashMap<String, String> rcvHttpHdr)
			throws IllegalStateException, MsgParseException, IOException {
		SyncML parseResult = null;
		SyncMLMsgParser parser = new SyncMLMsgParser();
		if (contentType != null && contentType.contains("application/vnd.syncml.dm+wbxml")) {
			// The charset passed to the parser is read from the received headers under the
			// Accept-Charset key.
			parseResult = parser.parseBinaryXml(in, rcvHttpHdr.get("Accept-Charset"));
		} else if (contentType != null && contentType.contains("application/vnd.syncml.dm+xml")) {
			parseResult = parser.parseTextXml(in, rcvHttpHdr.get("Accept-Charset"));
		} else {
			DMLog.logE("TaskScheduler", "Received ContenType (i.e., " + contentType + ") is not correct!!!!");
		}
		return parseResult;
	}
	
	private BearerPackage handleResponse(BearerPackage rcvBearerPkg, ClientPackage pkgOne,
			DMAcc dmAcc, HttpLinkChannel httpLink, String[] extData) throws IllegalStateException, MsgParseException,
			IllegalArgumentException, SyncMLException, DMException, IOException {
		String contentType = rcvBearerPkg.getHeader().get("Content-Type");
		byte[] bearerMsgBody = rcvBearerPkg.getBody();
		InputStream bais = new ByteArrayInputStream(bearerMsgBody);
		SyncML rcvSyncMLMsg = parseRcvMsg(bais, contentType, rcvBearerPkg.getHeader());
		rcvBearerPkg.setSyncML(rcvSyncMLMsg);
		// The server must echo the session ID of the first client package in every reply.
		String clientSessionID = pkgOne.getSyncML().getSyncHdr().getSessionID();
		DMLog.logD("TaskScheduler", "rcv SyncMLMsg is " + (rcvSyncMLMsg == null ? "null" : "not null"));
		if (rcvSyncMLMsg == null)
			throw new MsgParseException("No SyncML message received");
		String servSessionID = rcvSyncMLMsg.getSyncHdr().getSessionID();
		if (!clientSessionID.equals(servSessionID)) {
			DMLog.logE("TaskScheduler", "The SessionID of received SyncML msg is not correct. (Client\'s"
					+ " init SessionID is: " + clientSessionID + ", Server responsed SessionID is: "
					+ servSessionID + ")");
			throw new SyncMLException(SessionErrCode.ERROR_VIOLATE_PROTOCOL.getErrCodeStr());
		}
		// A null result from process means there is nothing more to send, and the branch below
		// closes the session as complete.
		BearerPackage outBearerPkg = new DMClientCommunicator(ClientSessionHandler.getInstance(), dmAcc)
				.process(rcvBearerPkg);
		if (outBearerPkg == null) {
			
			notifySecretCpuIdForUnlock(rcvBearerPkg, extData);
			
			try {
				DMLog.logD("TaskScheduler",
						"============= DMTree.getDMTree().writeToPersistentStorage() =============");
				// A failed tree write is logged and recorded but does not stop the COMPLETE
				// notification.
				DMTree.getDMTree().writeToPersistentStorage();
			} catch (VdmException e) {
				DMLog.logException(e);
				recordErrCodeStack(e);
			}
			mSscNotifier.notify(SessionType.DM, SessionState.COMPLETE, SessionErrCode.ERROR_CODE_OK, mInitiator);
			mInitiator = null;
			// Replayed on this handler's own queue, so it runs after the current message returns.
			if (mPendingMessage!=null) {
				DMLog.logI("TaskScheduler", "add mPengingMessage to queue: "+mPendingMessage.what);
				sendMessageDelayed(mPendingMessage, 100);
				mPendingMessage = null;
			}
		}
		return outBearerPkg;
	}

	/**
	 * Only a user-initiated session with an initiator and a cpuid extra broadcasts; it looks for a
	 * 1223 alert whose item source is the encoded CPU ID node and sends that item's data.
	 */
	private void notifySecretCpuIdForUnlock(BearerPackage rcvBearerPkg, String[] extData) {
		if (mInitiator != null && extData[5] != null) {
			final BaseCommand[] cmds = rcvBearerPkg.getSyncML().getSyncBody().getCommandArray();
			for (final BaseCommand cmd: cmds) {
				if (cmd instanceof Alert) {
					final Alert alert = (Alert)cmd;
					if (alert.getAlertCode() == 1223) {
						final ArrayList<Item> items = alert.getItems();
						for (final Item item: items) {
							// Every matching item sends its own broadcast, and each is restricted
							// to receivers holding the named permission.
							if (item.getSource().getLocURI().equals("./DevInfo/Ext/EnCodedCpuID")) {
								DMLog.logI("TaskScheduler", "===================== unlock session complete =============== ");
								Intent i = new Intent("com.teltario.unlock.intent.RETRY_SEND_CRED_CPU_ID");
								i.putExtra("unlock_info", item.getData());
								VdmEngine.getContext().sendBroadcast(i, "com.teltario.cm.permission.UNLOCK_INFO");
								DMLog.logI("TaskScheduler", "===================== Notify UnLock Successfully =============== ");
							}
						}
					}
				}
			}
		}
	}

}
