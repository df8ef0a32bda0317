/*
 * Starts or stops PushService in response to connectivity changes and to its own retry alarm. A
 * static flag keeps the last state seen in this process. Only a change to connected starts the
 * service, and only a change to disconnected stops it and cancels the pending retry. setRetryAlarm
 * schedules the retry broadcast after a random wait drawn from a growing range, keeping the range
 * index in PushRegistryManager.
 */
package com.teltario.cm.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.UserHandle;

import com.teltario.cm.util.CMLog;
import com.teltario.cm.util.UniqueId;

import java.util.Random;

public class PushControlReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent == null)
			return;

		if (UserHandle.myUserId() == UserHandle.USER_OWNER) {

			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent
					.getAction())) {

				CMLog.logV(TAG, "==== ConnectivityState.onReceive() ====");

				if (PushUtil.checkConnectStatus(intent)) {
					// connected
					if (!mConnected) {
						CMLog.logV(TAG, "==== State.CONNECTED -> start server ====");
						mConnected = true;
						PushUtil.startPushService(context);
					}
				} else {
					// disconnected
					if (mConnected) {
						CMLog.logV(TAG, "==== State.DISCONNECTED -> stop server ===");
						PushUtil.stopPushService(context);
						mConnected = false;
						// stop retry
						cancelRetryAlarm(context);
					}
				}

			} else if (PUSH_RETRY_ACTION.equals(intent.getAction())) {
				// The retry alarm starts the service without checking the flag or the network;
				// PushUtil.startPushService still skips a null or "0" id.
				CMLog.logD(TAG, "connected -> start server");
				PushUtil.startPushService(context);
			}
		}
	}

	/**
	 * Being static, it is false again after the process restarts, so the next connected broadcast
	 * starts the service.
	 */
	private static boolean mConnected = false;
	private static final String TAG = "PushControlReceiver";

	// retry wait ranges in seconds: 1m ~ 5m, 5m ~ 10m, 10m ~ 20m, 20m ~ 40m,
	// 40m ~ 80m, 80m ~ 160m, 160m ~ 320m, 320m ~ 640m, then about 640m
	private static final int[] waittime = new int[] { 60, 300, 600, 1200, 2400, 4800, 9600,
			19200, 38400, 38401 };

	public static void setRetryAlarm(Context pCtx) {
		CMLog.logD(TAG, "set retry");
		AlarmManager alarm = (AlarmManager) pCtx.getSystemService(Context.ALARM_SERVICE);
		Intent postIntent = new Intent(PUSH_RETRY_ACTION);
		PendingIntent pendIntent = PendingIntent.getBroadcast(pCtx, 0, postIntent, 0);
		// cancel previous one
		alarm.cancel(pendIntent);
		int curr = PushRegistryManager.getPushRetryIndex(pCtx);
		Random r = null;
		// Without an id, no alarm is set and the index is not advanced.
		if (UniqueId.getInstance(pCtx).getId() == null) {
			CMLog.logD(TAG, "UniqueID is Null");
		} else {
			// seed with nanoTime and the unique id
			r = new Random(System.nanoTime()
					+ Long.parseLong(UniqueId.getInstance(pCtx).getId().replaceAll(":", ""), 16));
			// At index 0 the wait is 60 to 299 seconds. At index 8 it is always 38400 seconds,
			// because the bound is 38401 - 38400 = 1. The id with its colons removed must parse as
			// a hex long, or NumberFormatException propagates.
			int wait = r.nextInt(waittime[curr + 1] - waittime[curr]) + waittime[curr];
			CMLog.logV(TAG, "wait between " + waittime[curr] + ", " + waittime[curr + 1]);
			CMLog.logV(TAG, "wait for " + wait + " s, about " + (wait / 60) + " m, curr = " + curr);
			long nextRetryTime = System.currentTimeMillis() + wait * 1000;
			// set next retry alarm
			alarm.set(AlarmManager.RTC_WAKEUP, nextRetryTime, pendIntent);
			curr++;
			// stay at the last range once it is reached
			if (curr < waittime.length - 1) {
				PushRegistryManager.setPushRetryIndex(pCtx, curr);
			}
		}
	}

	public static void cancelRetryAlarm(Context pCtx) {
		CMLog.logD(TAG, "cancel retry");
		Intent postIntent = new Intent(PUSH_RETRY_ACTION);
		PendingIntent pendIntent = PendingIntent.getBroadcast(pCtx, 0, postIntent, 0);
		((AlarmManager) pCtx.getSystemService(Context.ALARM_SERVICE)).cancel(pendIntent);
	}

	private static final String PUSH_RETRY_ACTION = "com.teltario.dm.push.retry";
}
