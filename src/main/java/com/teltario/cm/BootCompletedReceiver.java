/*
 * Handles boot for the owner user. It first waits until UniqueId reports the phone ready,
 * rescheduling itself with an alarm every 30 seconds up to five times. It then makes sure a Google
 * account name is cached and runs receiveBootComplete, which starts CMService or re-sends
 * registration data according to flags in CMCRegistryManager. onReceive must set mContext and
 * mRegMgr before receiveBootComplete reads them.
 */
package com.teltario.cm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.os.UserHandle;

import com.teltario.cm.c2dm.C2DMReceiver;
import com.teltario.cm.c2dm.C2DMessaging;
import com.teltario.cm.util.CMLog;
import com.teltario.cm.util.UniqueId;
import com.teltario.dmlib.vdm.lawmo.LawmoState;

import java.util.Date;

public class BootCompletedReceiver extends BroadcastReceiver {
    /**
     * Added to the wall-clock time to get the next attempt, e.g. now 1,000,000 ms gives an alarm
     * at 1,030,000 ms.
     */
    private int mDelayBootCompletedPeriod = 30 * 1000; // Delay 30 Sec for
                                                       // Boot Completed
    private Context mContext;
    private CMCRegistryManager mRegMgr;

    /**
     * Runs several independent checks; returns true if a lawmo, tree-version or account check
     * started work, and onReceive only logs that result.
     */
    private boolean receiveBootComplete() {
        boolean hasServiceAction = false;
        
        // When the registration id has not yet been sent, an explicit LOGIN_ACCOUNTS_CHANGED
        // broadcast goes to C2DMReceiver; this branch does not set hasServiceAction.
        if (!C2DMessaging.getC2dmSendRegIdStatus(mContext)) {
            Intent c2dmIntent = new Intent(mContext, C2DMReceiver.class);
            c2dmIntent.setAction("android.accounts.LOGIN_ACCOUNTS_CHANGED");
            mContext.sendBroadcast(c2dmIntent);
        }
        // The lawmo and tree-version checks share this intent, so CMService may be started twice
        // when both match.
        Intent intent = new Intent(mContext, CMService.class);
        intent.putExtra("com.asud.cm.fromBootComplete", true);

        CMLog.logD(getClass().getSimpleName(), "**NOT** Start CM Service");

        // check lawmo
        if (mRegMgr.getLawmoState() == LawmoState.Partially_Locked) {
            mContext.startService(intent);
            hasServiceAction = true;
        }

        // Any version other than 4 starts the service, including the default 0 returned when none
        // was stored.
        if (mRegMgr.getTreeVersion() != 4) {
            mContext.startService(intent);
            hasServiceAction = true;
        }

        String account = mRegMgr.getSendingGoogleAccount();
        // A sending account exists but no saved one, so the stored registration id (empty string
        // if none) and the Google id go straight through C2DMReceiver rather than CMService.
        if (account != null && mRegMgr.getGoogleAccount() == null) {
            // receive boot complete, but never send google
            // account before
            CMLog.logD(this, "start service for send google id");
            C2DMReceiver.sendRegIdToServer(mContext,
                    mRegMgr.getC2DMRegId(), C2DMessaging.getGoogleID(mContext));
            hasServiceAction = true;
        }

        String asusAccount = mRegMgr.getSendingAsusAccount();
        // Same pending-send test for the second account pair, handed to CMService through the
        // vibe_id extra.
        if (asusAccount != null && mRegMgr.getAsusAccount() == null) {
            CMLog.logD(this, "start service for send asus id");
            Intent aservice = new Intent(mContext, CMService.class);
            aservice.setAction("com.teltario.cm.CMService.sendAsusID");
            aservice.putExtra("vibe_id",
                    mRegMgr.getSendingAsusAccount());
            aservice.putExtra("registration_app_name",
                    mContext.getApplicationInfo().className);
            mContext.startService(aservice);
            hasServiceAction = true;
        }

        return hasServiceAction;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (UserHandle.myUserId() != UserHandle.USER_OWNER) {
            return;
        }

        CMLog.logD(getClass().getSimpleName(), "===== BCReceiver: " + intent);
        // When the phone is not ready, isPhoneReadyToUse has already set the retry alarm if the
        // count allows, so returning is enough.
        if (!isPhoneReadyToUse(context, intent)) {
            return;
        }

        mContext = context;
        mRegMgr = CMCRegistryManager.getInstance(context);

        // On wifi-only devices with no stored unique id, getId is called and its result is
        // discarded.
        if ((SystemProperties.get("ro.carrier").equalsIgnoreCase("wifi-only"))
                && (mRegMgr.getUniqueId() == null)) {
            UniqueId.getInstance(context).getId();
        }

        // If no Google account exists, boot handling is skipped and no retry alarm is set for this
        // case.
        if (mRegMgr.getCachedGoogleAccount() == null) {
            Account[] accounts = AccountManager.get(mContext).getAccountsByType(
                    "com.google");
            if (accounts == null || accounts.length == 0) {
                CMLog.logD(this, "no google account");
                return;
            } else {
                Account googleAccount = accounts[0];
                String googleUsername = googleAccount.name;
                mRegMgr.setCachedGoogleAccount(googleUsername);
            }
        }

        if (intent != null) {
            final String action = intent.getAction();
            if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                    || "com.teltario.cm.DMService.delayBootCompleted".equals(action)) {
                // Exceptions from receiveBootComplete are logged and swallowed, so the receiver
                // returns normally.
                try {

                    boolean hasServiceAction = receiveBootComplete();

                    if ((hasServiceAction)) {
                        CMLog.logD(this, "start service");
                    }

                } catch (Exception e) {
                    CMLog.logE(this, "ReceiveBootComplete error:"
                            + e.getMessage());
                }
                CMLog.logD(this, "exit onReceive");
            }
        }
    }

    /**
     * The count comes from the intent extra and is 0 on a real boot. Count 0 schedules retry 1,
     * and count 4 schedules retry 5; count 5 sets no alarm, so at most five retries span about 150
     * seconds. A null intent gets no retry.
     */
    private boolean isPhoneReadyToUse(Context context, Intent intent) {
        boolean isReadyToUse = UniqueId.getInstance(context).isReadyToUse();
        if (!isReadyToUse && intent != null) {
            int delayCnt = intent.getIntExtra("com.asud.cm.extra.delayCount", 0);
            CMLog.logD(this, "isPhoneReadyToUse --> not ready, delayCnt = " + delayCnt);
            if (delayCnt < 5) {
                long delayMillis = System.currentTimeMillis() + mDelayBootCompletedPeriod;
                delayCnt++;
                delayBootCompleted(context, delayMillis, delayCnt);
            }
        }

        return isReadyToUse;
    }

    private String getTimeString(long timeInMillis) {
        Date date = new Date(timeInMillis);
        return date.toString();
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent carrying the new count, so
     * this alarm replaces any earlier pending one instead of adding another.
     */
    private void delayBootCompleted(Context context, long delayMillis, int delayCnt) {
        CMLog.logD(this, "===== delayBootComplete to " + getTimeString(delayMillis), true);
        Intent intent = new Intent(context, BootCompletedReceiver.class);
        intent.setAction("com.teltario.cm.DMService.delayBootCompleted");
        intent.putExtra("com.asud.cm.extra.delayCount", delayCnt);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.set(AlarmManager.RTC_WAKEUP, delayMillis, pendingIntent);
    }
}
