/*
 * Forwards incoming broadcasts whose MIME type is "application/vnd.syncml.notification" to
 * CMService, copying the "data" byte-array extra into the "NIParams" extra; other types are only
 * logged.
 */
package com.teltario.cm.ni;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.UserHandle;

import com.teltario.cm.CMService;
import com.teltario.cm.util.CMLog;

public class NetworkInitialReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the owner user's process acts; in processes of other users the broadcast is
		// ignored.
		if (UserHandle.myUserId() == UserHandle.USER_OWNER) {
			String strType = intent.getType();
			CMLog.logD("NetworkInitialReceiver", strType);

			if ("application/vnd.syncml.notification".equals(strType)) {
				Bundle bundle = intent.getExtras();
				Intent serviceIntent = new Intent(context, CMService.class);
				serviceIntent.putExtra("NIParams",
						bundle.getByteArray("data"));
				context.startService(serviceIntent);
			} else {
				CMLog.logD(this, strType + " is not what i want.");
			}
		}
	}
}
