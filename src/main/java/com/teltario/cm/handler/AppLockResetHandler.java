/*
 * Answers an execute command on its node by starting AppLockResetService, reporting
 * Operation_Succeeded, and then asking to stop that service.
 */
package com.teltario.cm.handler;

import android.content.Context;
import android.content.Intent;

import com.teltario.cm.cmAppLockReset.AppLockResetService;
import com.teltario.cm.location.LocmoStatus;
import com.teltario.dmlib.syncml.message.management.Status;
import com.teltario.dmlib.vdm.NodeExecuteHandler;
import com.teltario.dmlib.vdm.VdmException;

/**
 * mHandleType 1 adds the "com.teltario.cm.AppLockReset" extra, and any other value starts the service
 * without it.
 */
public class AppLockResetHandler implements NodeExecuteHandler {
	
	private int mHandleType = -1;
	private Context mContext = null;
	
	public AppLockResetHandler(Context pContext, int handleType) {
		mHandleType = handleType;
		mContext = pContext;
	}

	@Override
	public void execute(Status status, String data) throws VdmException {

		Intent intent = new Intent();
		intent.setClass(mContext, AppLockResetService.class);
		if(1 == mHandleType){
			intent.putExtra("com.teltario.cm.AppLockReset", true);
		}
		mContext.startService(intent);

		// Success is reported as soon as startService returns, without waiting for the service's
		// work, and stopService is called straight after.
		status.setStatusCode(LocmoStatus.Operation_Succeeded.getResultCode());
		mContext.stopService(intent);

	}

}
