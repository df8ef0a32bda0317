/*
 * Default notification look: a custom view with icon, text and progress bar, whose text shows the
 * percentage and switches to a finished message when the download completes.
 */
package com.teltario.cm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.widget.RemoteViews;

import com.teltario.cm.util.CMLog;

@SuppressWarnings("deprecation")
class DefaultNotify extends CMDownloadProgress {

	@Override
	void updateProgress(int pTotal, int pCurrent) {
		// Long multiplication keeps pCurrent * 100 from overflowing an int; e.g. 512 of 2048 gives
		// 51200 / 2048 = 25. A zero total shows 0.
		int percentage;
		/* 100 percentage of DL */
		if (pTotal == 0)
			percentage = 0;
		else
			percentage = (int) ((pCurrent * 100L) / pTotal);

		// Redraws and reposts only when the whole percentage changes, so many small callbacks cost
		// one notify per percent.
		if (current_percentage != percentage) {
			CMLog.logD(this, "pCurrent = " + pCurrent + ", pTotal = " + pTotal
					+ " --> " + percentage);
			current_percentage = percentage;

			// On completion the notification becomes auto-cancel, so tapping it removes it.
			if(pCurrent == pTotal){
				dmDLRmView.setTextViewText(R.id.notify_text, mService.getString(R.string.download_finished));

				PendingIntent contentIntent = PendingIntent.getActivity(mService.getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
				dmDLNotify.contentIntent = contentIntent;
				dmDLNotify.flags |= Notification.FLAG_AUTO_CANCEL;
			} else {
				// TODO: don't hardcore.to set notify text.
				dmDLRmView.setTextViewText(R.id.notify_text, mService.getString(R.string.downloading) + "(" + percentage + "%) ");
			}

			dmDLRmView.setProgressBar(R.id.notify_progress, pTotal,
					pCurrent, false);
			notifyMgr.notify(1, dmDLNotify);
		}
	}

	@Override
	void createNotifyBody(int max, int progress, PendingIntent contentIntent) {
		// Relies on dmDLNotify already existing; the base class creates it before calling here.
		dmDLRmView = new RemoteViews(mService.getPackageName(), R.layout.dm_download_notification);
		dmDLRmView.setImageViewResource(R.id.notify_image, R.drawable.stat_sys_download_anim0);
		dmDLRmView.setTextViewText(R.id.notify_text, mService.getString(R.string.prepare_dm_download));
		dmDLRmView.setProgressBar(R.id.notify_progress, max, progress,
				false);
		dmDLNotify.contentView = dmDLRmView;
		dmDLNotify.contentIntent = contentIntent;
		dmDLNotify.icon = R.drawable.stat_sys_download_anim0;
	}

}
