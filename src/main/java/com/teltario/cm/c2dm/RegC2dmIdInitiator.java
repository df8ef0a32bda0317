/*
 * Reacts to state changes of the session that sends the C2DM registration ID. STARTED asks the
 * service to wait and stop. COMPLETE resets the resend counter, marks the device ready and saves
 * the Google account. ABORTED marks it not ready and schedules a retry alarm. The static mDMServ
 * and mRetryReceiver are shared with RetryBroadcastReceiver, so onReceive depends on notify having
 * set mDMServ first.
 */
package com.teltario.cm.c2dm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.teltario.cm.CMService;
import com.teltario.cm.util.CMLog;
import com.teltario.dmlib.vdm.SessionInitiator;
import com.teltario.dmlib.vdm.SessionStateObserver;

public class RegC2dmIdInitiator implements SessionInitiator {
    private static CMService mDMServ = null;
    private static RetryBroadcastReceiver mRetryReceiver = new RetryBroadcastReceiver();

    @Override
    public String getId() {
        return this.getClass().getName();
    }

    public void notify(CMService dmServ, SessionStateObserver.SessionType pSessionType,
            SessionStateObserver.SessionState pSessionState,
            SessionStateObserver.SessionErrCode lastError) {
        mDMServ = dmServ;

        // States are matched by their enum name strings, so any state other than these three is
        // ignored.
        if (SessionStateObserver.SessionState.STARTED.name().equals(pSessionState.name())) {
            mDMServ.waitAndStopService();
        } else if (SessionStateObserver.SessionState.COMPLETE.name().equals(pSessionState.name())) {
            C2DMessaging.setResendIdCount(mDMServ, 0);
            C2DMessaging.setC2dmSendRegIdStatus(mDMServ, true);
            C2DMessaging.saveGoogleId(mDMServ);
        } else if (SessionStateObserver.SessionState.ABORTED.name().equals(pSessionState.name())) {
            int retryCount = C2DMessaging.getResendIdCount(mDMServ);
            CMLog.logD("RegC2dmIdInitiator",
                    "Scheduling registration retry, retry_count = " + retryCount);

            C2DMessaging.setC2dmSendRegIdStatus(mDMServ, false);
            // RETRY_INTERVAL has nine entries, so retry counts 0 to 8 schedule a retry. From 9
            // onward no retry is scheduled until a COMPLETE resets the count.
            if (retryCount < RetryBroadcastReceiver.RETRY_INTERVAL.length) {
                mDMServ.registerReceiver(mRetryReceiver,
                        new IntentFilter(
                                RetryBroadcastReceiver.ACTION_RETRY_SEND_REG_ID));
                mRetryReceiver.triggerRetryAlarm(dmServ, retryCount);
                // The count is stored after incrementing, so the next abort uses the next
                // interval.
                C2DMessaging.setResendIdCount(mDMServ, ++retryCount);
            }
        }
    }

    static class RetryBroadcastReceiver extends BroadcastReceiver {
        private static final String ACTION_RETRY_SEND_REG_ID = "com.teltario.dm.c2dm.intent.RETRY_SEND_REG_ID";
        /**
         * Delays in milliseconds, indexed by retry count: index 0 is 30000 (30 s), index 5 is
         * 3600000 (1 h) and index 8 is 72000000 (20 h).
         */
        private static final long[] RETRY_INTERVAL = { 30000, 30000, 60000,
                120000, 240000, 3600000, 18000000, 36000000, 72000000 };

        @Override
        public void onReceive(Context context, Intent intent) {
            /*
             * Cancel retry alarm and unregister this BroadcastReceiver after it
             * is triggered.
             */
            cancelRetryAlarm(context);
            mDMServ.unregisterReceiver(mRetryReceiver);
            mDMServ = null;

            // Resends the currently stored registration ID together with the result of the Google
            // ID lookup.
            C2DMReceiver.sendRegIdToServer(context,
                    C2DMessaging.getRegistrationId(context),
                    C2DMessaging.getGoogleID(context));
        }

        /**
         * Builds a PendingIntent matching the one triggerRetryAlarm sets (same action, request
         * code 0), which AlarmManager needs in order to cancel it.
         */
        public static void cancelRetryAlarm(Context cxt) {
            Intent postIntent = new Intent(ACTION_RETRY_SEND_REG_ID);
            PendingIntent pendIntent = PendingIntent.getBroadcast(cxt, 0,
                    postIntent, 0);

            ((AlarmManager) cxt.getSystemService(Context.ALARM_SERVICE))
                    .cancel(pendIntent);
        }

        private void triggerRetryAlarm(Context cxt, int retryCount) {
            AlarmManager alarm = (AlarmManager) cxt
                    .getSystemService(Context.ALARM_SERVICE);
            Intent postIntent = new Intent(ACTION_RETRY_SEND_REG_ID);
            PendingIntent pendIntent = PendingIntent.getBroadcast(cxt, 0,
                    postIntent, 0);
            // Cancelling first keeps at most one retry alarm pending.
            alarm.cancel(pendIntent);
            long nextRetryTime = System.currentTimeMillis()
                    + RETRY_INTERVAL[retryCount];
            // RTC_WAKEUP uses wall-clock time and wakes the device; for example, retryCount 2
            // fires 60000 ms after now.
            alarm.set(AlarmManager.RTC_WAKEUP, nextRetryTime, pendIntent);
        }
    }
}
