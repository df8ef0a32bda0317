/*
 * Reacts to SIM state broadcasts for the owner user only: once a SIM reports LOADED, it may send a
 * stored text message to a stored number when a new SIM is present, then records that SIM's
 * subscriber id so the same SIM does not send again.
 */
package com.teltario.cm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.teltario.cm.util.CMLog;

public class ConnectivitySimSecureStateReceiver extends BroadcastReceiver {
	
	private CMCRegistryManager mRegMgr;
	
	@Override
	public void onReceive(Context pContext, Intent intent) {
		if ( UserHandle.myUserId() != UserHandle.USER_OWNER ) {
			// don't process for all users other than owner user
			return;
		}
		
		CMLog.logD(this.getClass().getSimpleName(), "===== Receiver check SIM_STATE: " + intent.getStringExtra("ss"));
		String simState = intent.getStringExtra("ss"); 
		if ("LOADED".equals(simState)) {
			mRegMgr = CMCRegistryManager.getInstance(pContext);
			
			if(getSimSecureSend()) {
				SmsManager tSmsManager = SmsManager.getDefault();
				tSmsManager.sendTextMessage(mRegMgr.getSimSecureTarget(), null, mRegMgr.getSimSecureMsg(), null, null);
	            CMLog.logD(this.getClass().getSimpleName(), "===== Receiver AUTO send MESSAGE to: " + mRegMgr.getSimSecureTarget());
	        }
			// Recorded on every LOADED broadcast, whether or not a message was sent.
			mRegMgr.setSimSecureRecentIMSI(TelephonyManager.getDefault().getSubscriberId());
		}
	}
	
	
	private boolean getSimSecureSend() {
		String current_IMSI;
		// Sending is considered only when the host setting equals the string "10".
		if ("10".equals(mRegMgr.getSimSecureSimHost())){
			current_IMSI =TelephonyManager.getDefault().getSubscriberId();
			// Example: stored id A, recent id A, new SIM B sends and recent becomes B; inserting B
			// again, or A, sends nothing.
			if ( current_IMSI!=null && !current_IMSI.equals(mRegMgr.getSimSecureIMSI()) && !current_IMSI.equals(mRegMgr.getSimSecureRecentIMSI())) {
				CMLog.logD(this.getClass().getSimpleName(), "===== Receiver Confirm OK to send MESSAGE");
				return true;
			}
		}
		CMLog.logD(this.getClass().getSimpleName(), "===== Receiver Confirm did not to send MESSAGE");
		return false;
	}
}
