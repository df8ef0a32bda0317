package com.teltario.cm.handler;

import android.content.Context;
import android.content.Intent;

import com.teltario.cm.location.LocationService;
import com.teltario.cm.location.LocmoStatus;
import com.teltario.dmlib.syncml.message.management.Status;
import com.teltario.dmlib.tree.DMTree;
import com.teltario.dmlib.vdm.NodeExecuteHandler;
import com.teltario.dmlib.vdm.VdmException;

/**
 * Exec handler that starts LocationService. Type 0 requests one shot and type 1 requests
 * continuous updates. Any other value starts the service with neither flag.
 */
public class LocationHandler implements NodeExecuteHandler{
	private Context mContext;
	private int mHandleType = -1;
	
	public LocationHandler(Context pContext, int handleType){
		mHandleType = handleType;
		mContext = pContext;
	}
	
	@Override
	public void execute(Status status, String data) throws VdmException {
		Intent intent = new Intent();
		intent.setClass(mContext, LocationService.class);
		switch(mHandleType){
		case 0:
			intent.putExtra("com.teltario.cm.location.oneshot", true);
			break;
		case 1:
			intent.putExtra("com.teltario.cm.location.continue", true);
			break;
		}
		// The report URL is read from the tree on each execute.
		intent.putExtra("com.teltario.cm.location.replreurl", DMTree.getDMTree().getStringValue("./LOCMO/ReportURL"));
		mContext.startService(intent);
		
		// Success is reported once the service start is requested, before any location is
		// obtained.
		status.setStatusCode(LocmoStatus.Operation_Succeeded.getResultCode());
	}
}
