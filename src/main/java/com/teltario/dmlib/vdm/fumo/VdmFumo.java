package com.teltario.dmlib.vdm.fumo;

import android.os.Bundle;
import android.os.Message;

import com.teltario.dmlib.fumo.FotaDLExecuter;
import com.teltario.dmlib.fumo.FumoExecHandler;
import com.teltario.dmlib.tree.DMTree;
import com.teltario.dmlib.util.DMLog;
import com.teltario.dmlib.vdm.PLStorage;
import com.teltario.dmlib.vdm.SessionInitiator;
import com.teltario.dmlib.vdm.TaskScheduler;
import com.teltario.dmlib.vdm.VdmEngine;
import com.teltario.dmlib.vdm.VdmException;

import java.util.ArrayList;

/**
 * Binds one FUMO subtree to exec handlers and the task scheduler. The state is kept as an int leaf
 * at the root followed by "State".
 */
public class VdmFumo {

	public enum ClientType {
		USER,
		DEVICE,
	}
	private static String TAG = "VdmFumo";
	private String mRootUri;
	private String mStatusUri;
	private String mPkgNameUri;
	private FumoHandler mFumoHandler;
	private DMTree mTree = DMTree.getDMTree();
	private ArrayList<FumoExecHandler> mExecArray = new ArrayList<FumoExecHandler>();
	private FotaDLExecuter mFotaDLExecuter;
	private TaskScheduler mTaskScheduler;
	

	/**
	 * Constructor.
	 * 
	 * Create a VDM FUMO instance according to the specific root URI of a FUMO
	 * node.
	 * 
	 * @param fumoRootUri
	 *            Root URI of a FUMO node.
	 * @param fumoHandler
	 *            User specific FUMO handler.
	 */
	public VdmFumo(String fumoRootUri, FumoHandler fumoHandler) {
		mFumoHandler = fumoHandler;
		// The root is normalised to end in "/", so "./FUMO" and "./FUMO/" both give
		// "./FUMO/State". FotaDLExecuter receives fumoRootUri exactly as given.
		mRootUri = (fumoRootUri.endsWith("/")) ? fumoRootUri : fumoRootUri + "/";
		this.mStatusUri = mRootUri + "State";
		this.mPkgNameUri = mRootUri + "PkgName";
		this.mPkgNameUri = mRootUri + "PkgVersion";
		mTaskScheduler= TaskScheduler.getInstance();
		mFotaDLExecuter= new FotaDLExecuter(fumoRootUri, VdmFumo.this, mFumoHandler);
		registerHandler();
		/* To initialize fumo state */
		try {
			// A download still marked in progress when this object is built is recorded as
			// DOWNLOAD_FAILED. A failure to read the state is only logged and does not stop
			// construction.
			if(this.getState() == FumoState.DOWNLOAD_PROGRESSING){
				this.setFumoState(FumoState.DOWNLOAD_FAILED);
				DMLog.logD(TAG, "getState() == FumoState.DOWNLOAD_PROGRESSING change to FumoState.DOWNLOAD_FAILED");
				
			}
		} catch (VdmException e) {
			DMLog.logException(e);
		}
	}
	
		
	/**
	 * Registers one exec node for each operation under the root: DownloadAndUpdate, Download and
	 * Update.
	 */
	private void registerHandler() {
		String ddfName = "";
		ddfName = mRootUri + "DownloadAndUpdate";
		registerExec(ddfName, FotaDLExecuter.FumoHandleType.DOWNLOAD_AND_UPDATE);
		ddfName = mRootUri + "Download";
		registerExec(ddfName, FotaDLExecuter.FumoHandleType.DOWNLOAD);

		ddfName = mRootUri + "Update";
		registerExec(ddfName, FotaDLExecuter.FumoHandleType.UPDATE);
		
		
	}
	
	/**
	 * A failed registration is logged and skipped; the handler is then left out of mExecArray and
	 * construction continues.
	 */
	private void registerExec(String nodeUri , FotaDLExecuter.FumoHandleType fumoHandlerType){

		FumoExecHandler execHandler = null;
		
		try {
			execHandler = new FumoExecHandler(fumoHandlerType, mFotaDLExecuter);
			mTree.registerExecute(nodeUri, execHandler);
			mExecArray.add(execHandler);
		} catch (VdmException e) {
			DMLog.logException(e);
		}
		
	}

	public void triggerSession(byte[] message, ClientType clientType)       throws VdmException {
		// A user's request is marked by the initiator id that the scheduler tags ManualCheck.
		Message msg = new Message();
		msg.what = 0;
		if (clientType == ClientType.USER) {
			Bundle args = new Bundle();
			args.putString("requestFromUser", "1");
			msg.setData(args);
			msg.obj = (SessionInitiator) () -> "com.teltario.dm.RequestFromUser";
		}
		mTaskScheduler.sendMessage(msg);
	}

	/**
	 * Resume a previously unfinished FUMO download session.
	 * 
	 * @throws VdmException
	 */
	public void resumeDLSession() throws VdmException {
		Message msg = new Message();
		// what=2 asks the scheduler to resume the download held by mFotaDLExecuter.
		msg.what = 2;
		msg.obj = mFotaDLExecuter;
		mTaskScheduler.sendMessage(msg);
	}

	/**
	 * Get the FUMO state.
	 * 
	 * @return current VDM FUMO state.
	 * @throws VdmException
	 */
	public FumoState getState() throws VdmException {

		int state = mTree.getIntValue(this.mStatusUri);
		return FumoState.fromInt(state);

	}
	
	public void setFumoState(FumoState fumostate) throws VdmException{
		
		// The new state is persisted right away instead of waiting for another write.
		mTree.replaceIntValue(this.mStatusUri, fumostate.val());
		mTree.writeToPersistentStorage();
	}
	public String getUpdatePkgPath() throws VdmException {
		return VdmEngine.getStorage().getFileName(PLStorage.ItemType.FUMODELTA);
	}

	/**
	 * Execute the Fumo update.
	 * 
	 * @throws VdmException
	 */
	public void executeFwUpdate() throws VdmException {
		// Only changes the executor status; nothing is posted to the scheduler.
		mFotaDLExecuter.setStatus(FotaDLExecuter.Status.EXECUTE_UPDATE);
	}

	/**
	 * This function shall be called when VDM FW completes updating.
	 * 
	 * @param result
	 *            The update result.
	 */
	public void triggerReportSession(VdmFumoUpdateResult.ResultCode result) throws VdmException {
		Message msg = new Message();
		// Same what=4 layout as VdmEngine.triggerReportSession. arg1 is the result number (e.g.
		// 200 for SUCCESSFUL) and obj is {root URI with trailing slash, alert type}. The alert
		// type is the download-and-update one whichever node ran.
		msg.what = 4;
		msg.arg1 = result.getRsltCode();

		String reportInfo[] = new String[2];
		reportInfo[0] = mRootUri;
		reportInfo[1] = "org.openmobilealliance.dm.firmwareupdate.downloadandupdate";
		msg.obj = reportInfo;
		mTaskScheduler.sendMessage(msg);

	}

	/**
	 * Notify VDM that a relative UI mode has finished and VDM can proceed to
	 * the next stage.
	 */
	public void notifyDLSessionProceed() {

		mFotaDLExecuter.setStatus(FotaDLExecuter.Status.DOWNLOADING);

	}
}
