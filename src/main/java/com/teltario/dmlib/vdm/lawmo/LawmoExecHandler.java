/*
 * Runs one LAWMO operation when its tree node is executed: calls the matching LawmoHandler
 * callback and, if it returns true, sets the success code and, for lock and unlock, stores the new
 * state under the State node.
 */
package com.teltario.dmlib.vdm.lawmo;

import com.teltario.dmlib.syncml.message.management.Status;
import com.teltario.dmlib.tree.DMTree;
import com.teltario.dmlib.util.DMLog;
import com.teltario.dmlib.vdm.NodeExecuteHandler;
import com.teltario.dmlib.vdm.VdmException;

/**
 * Handler for missions and implement a callback function.
 */
class LawmoExecHandler implements NodeExecuteHandler {

	private VdmLawmo.LawmoHandleType mType;
	private LawmoHandler mHandler;
	private DMTree mTree;
	private String mStateUri;

	public LawmoExecHandler(VdmLawmo.LawmoHandleType type, LawmoHandler handler, String rootUri) {
		mType = type;
		mHandler = handler;
		mTree = DMTree.getDMTree();
		// rootUri must already end in a slash; VdmLawmo passes e.g. "./LAWMO/", giving
		// "./LAWMO/State".
		mStateUri = rootUri + "State";
	}

	@Override
	public void execute(Status status, String data) throws VdmException {
		// On a false callback the status stays as the caller set it; FactoryReset and Wipe leave
		// the stored state unchanged.
		switch (mType) {
		case FullyLock:
			if (mHandler.fullyLock()) {
				status.setStatusCode(LawmoStatus.Operation_Succeeded.getResultCode());
				setState(LawmoState.Fully_Locked);
			}
			break;
		case PartiallyLock:
			if (mHandler.partiallyLock()) {
				status.setStatusCode(LawmoStatus.Operation_Succeeded.getResultCode());
				setState(LawmoState.Partially_Locked);
			}
			break;
		case UnLock:
			if (mHandler.unLock()) {
				status.setStatusCode(LawmoStatus.Operation_Succeeded.getResultCode());
				setState(LawmoState.Unlocked);
			}
			break;
		case FactoryReset:
			if (mHandler.factoryReset()) {
				status.setStatusCode(LawmoStatus.Operation_Succeeded.getResultCode());
			}
			break;
		case Wipe:
			if (mHandler.wipe()) {
				status.setStatusCode(LawmoStatus.Operation_Succeeded.getResultCode());
			}
			break;
		}
	}
	
	private void setState(LawmoState state) {
		// Write failures are logged, not thrown, so the success code already set on the status
		// stays.
		try {
			mTree.replaceIntValue(mStateUri, state.val());
	        mTree.writeToPersistentStorage();
		} catch (VdmException e) {
			DMLog.logException(e);
		}
	}

}
