/*
 * Static helpers that start and stop PushService and read the connectivity state from
 * CONNECTIVITY_ACTION broadcasts.
 */
package com.teltario.cm.push;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.teltario.cm.util.CMLog;
import com.teltario.cm.util.UniqueId;

public class PushUtil {

	public static void startPushService(Context pContext) {
		// check id
		String id = UniqueId.getInstance(pContext).getId();
		// A null or "0" id only logs, so the service is not started.
		if (id == null || ("0").equals(id)) {
			CMLog.logD(TAG, "UniqueID is Null or 0");
		} else {
			Intent intent = new Intent();
			intent.setClass(pContext, PushService.class);
			pContext.startService(intent);
		}
	}

	public static void stopPushService(Context pContext) {
		Intent intent = new Intent();
		intent.setClass(pContext, PushService.class);
		pContext.stopService(intent);
	}

	public static boolean isConnected(Context pContext) {
		// Registering a null receiver subscribes to nothing. It returns the last sticky
		// connectivity broadcast, or null if none has been sent.
		Intent intent = pContext.registerReceiver(null, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
		return intent != null && checkConnectStatus(intent);
	}

	public static boolean checkConnectStatus(Intent pIntent) {
		Bundle extras = pIntent.getExtras();
		boolean ret = false;
		if (extras != null) {
			NetworkInfo networkInfo = (NetworkInfo) extras.get("networkInfo");
			if (networkInfo != null) {
				NetworkInfo.State state = networkInfo.getState();
				// Only CONNECTED gives true. DISCONNECTED, any other state, missing extras or a
				// missing "networkInfo" extra all give false.
				if (state == NetworkInfo.State.CONNECTED) {
					CMLog.logD(TAG, "State.CONNECTED");
					ret = true;
				} else if (state == NetworkInfo.State.DISCONNECTED) {
					CMLog.logD(TAG, "State.DISCONNECTED");
					ret = false;
				}
			}
		}
		return ret;
	}

	public static void sendBroadcast(Context pContext, Intent pIntent) {
		CMLog.logD(TAG, "sendBroadcast " + pIntent.toString());
		pContext.sendBroadcast(pIntent);
	}

	private static final String TAG = "PushUtil";
}
