/*
 * Posts and removes a persistent notification that, when tapped, starts CMService with the action
 * for showing the update confirmation; both methods use the same fixed id, so clearNotification
 * removes what createNotification posted.
 */
package com.teltario.cm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class CMNotification {

	private static PendingIntent createPendingDialog(Context context) {

		Intent intent = new Intent(context, CMService.class);
		intent.setAction("com.teltario.dm.DMService.showConfirmUpdate");
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent for the same intent and request
		// code.
		return PendingIntent.getService(context, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
	}

	public static void createNotification(Context context,
			boolean notificationUser) {

		String ticker = context.getString(R.string.received_ticker);
		String title = context.getString(R.string.asus_received_title);
		String summary = context.getString(R.string.received_message);
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification();

		notification.when = System.currentTimeMillis();
		notification.tickerText = ticker;
		notification.icon = android.R.drawable.stat_sys_download_done;
		// FLAG_NO_CLEAR keeps the entry when the user clears all notifications; only
		// clearNotification removes it.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notification.setLatestEventInfo(context, title, summary, createPendingDialog(context));

		// When true, the default sound, vibration and lights play as well.
		if (notificationUser)
			notification.defaults |= Notification.DEFAULT_ALL;
		nm.notify(33963411,notification);
	}

	public static void clearNotification(Context context) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		nm.cancel(33963411);
	}
}
