/*
 * Builds the download notification for this CMDownloadProgress subclass: a fixed title and
 * in-progress text from resources, the download-done status icon, FLAG_NO_CLEAR so the user cannot
 * clear it, and contentIntent run on tap. updateProgress does nothing, so the notification never
 * shows progress.
 */
package com.teltario.cm;

import android.app.Notification;
import android.app.PendingIntent;

class TmoNotify extends CMDownloadProgress {

    @Override
    void createNotifyBody(int max, int progress, PendingIntent contentIntent) {
        String title = mService.getString(R.string.download_notification_title);
        String message = mService.getString(R.string.download_in_progress);

        dmDLNotify.when = System.currentTimeMillis();
        dmDLNotify.icon = android.R.drawable.stat_sys_download_done;
        dmDLNotify.flags |= Notification.FLAG_NO_CLEAR;

        dmDLNotify.when = System.currentTimeMillis();
        dmDLNotify.icon = android.R.drawable.stat_sys_download_done;
        dmDLNotify.flags |= Notification.FLAG_NO_CLEAR;
        dmDLNotify.setLatestEventInfo(mService, title, message, contentIntent);

    }

    @Override
    void updateProgress(int pTotal, int pCurrent) {
        // progress is not shown in this notification
    }
}
