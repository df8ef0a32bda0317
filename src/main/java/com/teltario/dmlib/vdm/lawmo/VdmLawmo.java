/*
 * Binds a LAWMO subtree to an application's LawmoHandler: the constructor registers one
 * LawmoExecHandler per operation node under the root, and triggerUnlockSession queues a message to
 * the task scheduler reporting an operation result.
 */
package com.teltario.dmlib.vdm.lawmo;

import android.os.Message;

import com.teltario.dmlib.tree.DMTree;
import com.teltario.dmlib.vdm.TaskScheduler;
import com.teltario.dmlib.vdm.VdmException;

import java.util.ArrayList;

public class VdmLawmo {

	private String mRootUri;
    private String mStatusUri;
    private LawmoHandler mLawmoHandler;
    private TaskScheduler mTaskScheduler;
    private DMTree mTree;
    private ArrayList<LawmoExecHandler> mExecArray;

    public VdmLawmo(String rootUri, LawmoHandler lawmoHandler){
    	mTree = DMTree.getDMTree();
    	mExecArray = new ArrayList<LawmoExecHandler>();
    	
        mLawmoHandler = lawmoHandler;
        // Normalizes the root so appended paths join cleanly: "./LAWMO" becomes "./LAWMO/", and
        // Wipe then maps to "./LAWMO/Operations/Wipe".
        if (!rootUri.endsWith("/")) {
        	mRootUri = rootUri + "/";
        } else {
        	mRootUri = rootUri;
        }
        mStatusUri = mRootUri + "State";
        mTaskScheduler = TaskScheduler.getInstance();
        // Must run after mTree, mLawmoHandler and mRootUri are set, since each handler captures
        // them.
        registerHandlers();
    }

    private void registerHandlers() {
    	registerExec(mRootUri + LawmoHandleType.FactoryReset.getPath(), LawmoHandleType.FactoryReset);
    	registerExec(mRootUri + LawmoHandleType.Wipe.getPath(), LawmoHandleType.Wipe);
    	registerExec(mRootUri + LawmoHandleType.FullyLock.getPath(), LawmoHandleType.FullyLock);
    	registerExec(mRootUri + LawmoHandleType.PartiallyLock.getPath(), LawmoHandleType.PartiallyLock);
    	registerExec(mRootUri + LawmoHandleType.UnLock.getPath(), LawmoHandleType.UnLock);
    }
    
    /**
     * Every handler shares the same LawmoHandler and root; if the tree rejects the URI the
     * exception is printed and that handler is not kept in mExecArray.
     */
    private void registerExec(String uri, LawmoHandleType type) {
        try {
        	LawmoExecHandler exHandler = new LawmoExecHandler(type, mLawmoHandler, mRootUri);
			mTree.registerExecute(uri, exHandler);
			mExecArray.add(exHandler);
		} catch (VdmException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a message with what 4, the result code in arg1 and, as obj, a two-string array holding
	 * the UnLock operation URI and the LAWMO OperationComplete alert type.
	 */
	public void triggerUnlockSession(LawmoStatus status) throws VdmException {
		Message msg = new Message();
		msg.what = 4;
		msg.arg1 = status.getResultCode();
		String[] reportInfo = new String[2];
		reportInfo[0] = mRootUri + LawmoHandleType.UnLock.getPath();
		reportInfo[1] = "urn:oma:at:lawmo:1.0:OperationComplete";
		msg.obj = reportInfo;
		mTaskScheduler.sendMessage(msg);
	}

	public enum LawmoHandleType {

		PartiallyLock("Operations/PartiallyLock"),
		UnLock("Operations/UnLock"),
		FactoryReset("Operations/FactoryReset"),
		FullyLock("Operations/FullyLock"),
		Wipe("Operations/Wipe");

		private String handlePath;

		private LawmoHandleType(String path) {
			handlePath = path;
		}

		public String getPath() {
			return handlePath;
		}
	}

}
