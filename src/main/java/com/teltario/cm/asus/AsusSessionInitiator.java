/*
 * Reacts to device-management session state changes for the account registration that CMService
 * sends. notify keeps the service in a static field that the nested retry receiver reads, so a
 * notify call must come before any retry broadcast is handled. A completed session promotes the
 * sending account to the confirmed one and resets the retry count. An aborted session registers
 * VibeRetryReceiver on the service and arms an alarm from a fixed backoff table, after which the
 * receiver resends the sending account to CMService.
 */
package com.teltario.cm.asus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.teltario.cm.CMCRegistryManager;
import com.teltario.cm.CMService;
import com.teltario.cm.util.CMLog;
import com.teltario.dmlib.vdm.SessionInitiator;
import com.teltario.dmlib.vdm.SessionStateObserver;

public class AsusSessionInitiator implements SessionInitiator {

	 private static VibeRetryReceiver mRetryReceiver = new VibeRetryReceiver();
	 private static CMService mDMServ = null;

	@Override
	public String getId() {
		return getClass().getName();
	}

	public void notify(CMService dmServ, SessionStateObserver.SessionType pSessionType, SessionStateObserver.SessionState pSessionState, SessionStateObserver.SessionErrCode lastError) {
		mDMServ = dmServ;
    
    CMCRegistryManager regMgr = CMCRegistryManager.getInstance(mDMServ);
    // States are matched by enum name; STARTED only hands off to the service's waitAndStopService.
    if (SessionStateObserver.SessionState.STARTED.name().equals(pSessionState.name())) {
    	mDMServ.waitAndStopService();
    } else if (SessionStateObserver.SessionState.COMPLETE.name().equals(pSessionState.name())) {
		regMgr.setAsusAccount(regMgr.getSendingAsusAccount());
        regMgr.setAsusRetryCount(0);
        regMgr.setSendingAsusAccount(null);
    } else if (SessionStateObserver.SessionState.ABORTED.name().equals(pSessionState.name())) {
        int retryCount = regMgr.getAsusRetryCount();
        CMLog.logD("VibeSessionInitiator","Scheduling registration retry, retry_count = " + retryCount);
        // The retry count indexes RETRY_INTERVAL, so at most nine retries follow one another; the
        // tenth abort schedules nothing and the count stays at nine until a COMPLETE resets it.
        // Example: count 0 waits 30000 ms and count 5 waits 3600000 ms, one hour.
        if (retryCount < VibeRetryReceiver.RETRY_INTERVAL.length) {
        	mDMServ.registerReceiver(mRetryReceiver, new IntentFilter("com.teltario.cm.vibe.intent.RETRY_SEND_VIBE_ID"));
        	mRetryReceiver.triggerRetryAlarm(dmServ, retryCount);
        	retryCount++;
        	regMgr.setAsusRetryCount(retryCount);
        }
    }
	}
  static class VibeRetryReceiver extends BroadcastReceiver {
	  // The backoff interval when retrying to send vibe id fails
	  private static final long[] RETRY_INTERVAL = {
	    30000L,
	    30000L,
	    60000L,
	    120000L,
	    240000L,
	    3600000L,
	    18000000L,
	    36000000L,
	    72000000L
	  };	  
	  @Override
	  public void onReceive(Context context, Intent intent) {
	  	// The alarm fires once, so cancelling it and unregistering first leaves no stale listener
	  	// before the resend; the next ABORTED state registers the receiver again.
	  	cancelRetryAlarm(context);
	  	mDMServ.unregisterReceiver(mRetryReceiver);
	    CMCRegistryManager regMgr = CMCRegistryManager.getInstance(mDMServ);
	    Intent i = new Intent(context, CMService.class);
	    i.putExtra("vibe_id", regMgr.getSendingAsusAccount());
	    i.putExtra("registration_app_name", context.getApplicationInfo().className);
	    i.setAction("com.teltario.cm.CMService.sendAsusID");
	    context.startService(i);
	  }

	  public static void cancelRetryAlarm(Context context) {
	    Intent i = new Intent("com.teltario.cm.vibe.intent.RETRY_SEND_VIBE_ID");
	    PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
	    ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
	  }

	  /**
	   * The same action and request code 0 make cancel() match any earlier retry alarm, so at most
	   * one is pending. RTC_WAKEUP fires at wall-clock time even while the device sleeps.
	   */
	  private void triggerRetryAlarm(Context context, int retryCount){  	
	    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    Intent i = new Intent("com.teltario.cm.vibe.intent.RETRY_SEND_VIBE_ID");
	    PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
	    am.cancel(pi);
	    long nextRetryTime = System.currentTimeMillis() + RETRY_INTERVAL[retryCount];
	    am.set(AlarmManager.RTC_WAKEUP, nextRetryTime, pi);
	  }
	}
}
