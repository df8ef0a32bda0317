/*
 * Posts and removes a persistent notification saying a download package was received; tapping it
 * sends the showConfirmDownload action to CMService. Posting and clearing share one fixed
 * notification id, so a new post replaces the previous one and clearNotification removes it.
 */
package com.teltario.cm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class CMDLNotification {

    private static PendingIntent createPendingDialog(Context pContext) {
        Intent lIntent = new Intent(pContext, CMService.class);
        lIntent.setAction("com.teltario.dm.DMService.showConfirmDownload");
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this intent with a fresh one.
        return PendingIntent.getService(pContext, 0, lIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public static void createNotification(Context pContext, boolean pNotificationUser) {
        final String lTickerText = pContext.getString(R.string.dl_received_ticker);
        final String lTitle = pContext.getString(R.string.asus_received_title);
        final String lMessage = pContext.getString(R.string.dl_received_message);
        NotificationManager lNotificationManager =
                (NotificationManager) pContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification lNotification = new Notification();

        lNotification.when = System.currentTimeMillis();
        lNotification.tickerText = lTickerText;
        lNotification.icon = android.R.drawable.stat_sys_download_done;
        // FLAG_NO_CLEAR keeps the notification from being removed by the user's clear-all action.
        lNotification.flags |= Notification.FLAG_NO_CLEAR;
        lNotification.setLatestEventInfo(pContext, lTitle, lMessage,
               createPendingDialog(pContext));
        // With pNotificationUser true, the default sound, vibration and lights are added;
        // otherwise the notification appears silently.
        if (pNotificationUser) // set the default notification of defaults
                    lNotification.defaults |= Notification.DEFAULT_ALL;

        // Must match the id used in clearNotification.
        lNotificationManager.notify(33963410, lNotification);
    }

    public static void clearNotification(Context pContext) {
        NotificationManager lNotificationManager =
            (NotificationManager) pContext.getSystemService(Context.NOTIFICATION_SERVICE);
        lNotificationManager.cancel(33963410);
    }

}
