/*
 * On each connectivity broadcast, asks CMService to resume a pending download once a network is
 * available, unless the client is waiting on the update confirmation dialog. While the post-boot
 * delay flag is set it stops there; otherwise it goes on to check the active network, returning
 * early when the manager or the network info is null.
 */
package com.teltario.cm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.teltario.cm.util.CMLog;

public class ConnectivityStateReceiver extends BroadcastReceiver {
	
	private CMCRegistryManager mRegMgr;
	
	@Override
	public void onReceive(Context pContext, Intent pIntent) {
		CMLog.logD(this, "ConnectivityStateReceiver:onReceive");
		
		//Resume download due to temporary failure
		boolean noNetwork = pIntent.getBooleanExtra(
				ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
		
		// The registry manager is looked up on first use and kept in the field.
		if(mRegMgr == null){
			mRegMgr = CMCRegistryManager.getInstance(pContext);
		}
		
		// A broadcast without the no-connectivity extra counts as connected.
		if(((noNetwork == false) && (mRegMgr.getDLResume() == true)) &&
				(mRegMgr.getState() != CMClient.DMClientState.CONFIRM_UPDATE_DIALOG)){
		 CMLog.logD("ConnectivityStateReceiver", "===== call mFumo.resumeDLSession() !!!! =====");
	         Intent intent = new Intent("com.teltario.dm.DMService.resumeDownload");
	         intent.setClass(pContext, CMService.class);
	         pContext.startService(intent);
		}

		
		if(mRegMgr.getBootCompletedDelay()){
			CMLog.logD(this, "===== Bypassing bDelay(30s), do nothing =====");
			return;
		}
		
		if(noNetwork == false && mRegMgr.getDLResume() == false && 
				mRegMgr.getState() != CMClient.DMClientState.CONFIRM_DOWNLOAD_DIALOG){
			ConnectivityManager cm = (ConnectivityManager) pContext.getSystemService(
								Context.CONNECTIVITY_SERVICE);
			
			if(null == cm){
				CMLog.logD(this, "===== ConnectivityManager is NULL");
				return;
			} else {
				NetworkInfo networkInfo = cm.getActiveNetworkInfo();
				if(null == networkInfo){
					CMLog.logD(this, "===== ActiveNetworkInfo is NULL");
					return;
				}
				
				networkInfo.getType();
			}			
		}
	}
}
