/*
 * Shows download progress in an ongoing status-bar notification, with its look left to a subclass
 * picked by name from configuration. Callers get an instance from the factory method and feed it
 * progress through execDownloadProgressCallback. The first call builds and posts the notification
 * via createNotifyBody, and later calls go to updateProgress while both the notification and its
 * view exist. The notification object is static, so every instance shares it, and
 * cancelProgressNotification clears it so the next callback builds a fresh one.
 */
package com.teltario.cm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.teltario.cm.util.CMLog;

public abstract class CMDownloadProgress {
	private final static String LOG_TAG = "DMDownloadProgress";

	protected CMService 			mService;
	protected NotificationManager 	notifyMgr;
	/**
	 * Shared by all instances; null means the next progress callback must build and post a new
	 * notification.
	 */
	protected static Notification 	dmDLNotify;
	/**
	 * Last percentage shown; -1 makes the first update always differ from it.
	 */
	protected int 					current_percentage = -1;
	protected RemoteViews 			dmDLRmView;
	
	public static CMDownloadProgress getDMDownloadProgress(CMService pService)
	{
		CMDownloadProgress dmProgress = null;
		
		try {
			CMLog.logD(LOG_TAG, "new Class: com.teltario.cm." + CMConfig.getProgressClassName());
			dmProgress = (CMDownloadProgress) Class.forName("com.teltario.cm."+CMConfig.getProgressClassName()).newInstance();
		} catch (IllegalAccessException e) {
			CMLog.logE(LOG_TAG, "IllegalAccessException: " + e.getMessage());
		} catch (InstantiationException e) {
			CMLog.logE(LOG_TAG, "InstantiationException: " + e.getMessage());
		} catch (ClassNotFoundException e) {
			CMLog.logE(LOG_TAG, "ClassNotFoundException: " + e.getMessage());
		}

		// Falls back to DefaultNotify when the configured class could not be loaded, made or
		// accessed.
		if(dmProgress == null)
		{
			CMLog.logE(LOG_TAG, "mDMProgress == null --> use default progress bar.");
			dmProgress = new DefaultNotify();
		}
		// These fields are set only after construction, so a subclass must not use mService or
		// notifyMgr in its constructor.
		dmProgress.mService = pService;
		dmProgress.notifyMgr = (NotificationManager) pService.getSystemService(Context.NOTIFICATION_SERVICE);
		
		return dmProgress;		
	}

	//Common function
	private void doDMDLNotify(int max, int progress) {
		dmDLNotify = new Notification();
		dmDLNotify.flags |= Notification.FLAG_ONGOING_EVENT;

		Intent intent = new Intent();
		PendingIntent contentIntent = PendingIntent.getActivity(mService.getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

		// Runs after the notification object is created, since the subclass fills in its view and
		// intent.
		createNotifyBody(max, progress, contentIntent);
		
		notifyMgr.notify(
			1, dmDLNotify);
		CMLog.logD(this.getClass().getSimpleName(), ">>> Notify <<<");
	}

	//Give Download Progress (pCurrent/pTotal) to UI
	public void execDownloadProgressCallback(int pCurrent, int pTotal){
		if(dmDLNotify != null && dmDLRmView != null){
			updateProgress(pTotal, pCurrent);
		} else {
			doDMDLNotify(pTotal, pCurrent);
		}
	}
	
	public void cancelProgressNotification() {
		notifyMgr.cancel(1);
		dmDLNotify = null;
	}

	//Abstract function
	/**
	 * Update download progress based on values of pCurrent and pTotal 
	 * @param pTotal = Total amount to download
	 * @param pCurrent = Amount downloaded so far
	 */
	abstract void updateProgress(int pTotal, int pCurrent);

	/**
	 * According to those values, user can design the UI for this notify bar
	 * @param max
	 * @param progress
	 * @param contentIntent
	 */
	abstract void createNotifyBody(int max, int progress, PendingIntent contentIntent);
}
