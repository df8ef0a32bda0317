/*
 * Static helpers for C2DM registration: register starts the platform registration service when the
 * device has a Google account. The other methods read and write the registration ID, retry
 * counters, ready flag and Google account names kept by the CMCRegistryManager singleton. Each
 * accessor fetches that singleton from the given context, so every caller shares one stored state.
 */
package com.teltario.cm.c2dm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.teltario.cm.CMCRegistryManager;
import com.teltario.cm.util.CMLog;

import java.util.ArrayList;

public class C2DMessaging {

    public static void register(Context context, String senderId) {
        // Registration is skipped silently when no account of type com.google exists; nothing is
        // returned or logged.
        if (getAllGoogleAccounts(context).length != 0) {
            Intent registrationIntent = new Intent(
                    "com.google.android.c2dm.intent.REGISTER");
            // The app extra carries a broadcast PendingIntent built from an empty intent with
            // request code 0.
            registrationIntent.putExtra("app", PendingIntent.getBroadcast(
                    context, 0, new Intent(), 0));
            registrationIntent.putExtra("sender", senderId);
            context.startService(registrationIntent);
        }
    }

    public static int getRegisterRetryCount(Context cntx) {
        CMCRegistryManager regMgr = CMCRegistryManager.getInstance(cntx);
        return regMgr.getC2dmRegisterRetryCount();
    }

    /**
     * The value is stored as given; no range check is applied to newVal.
     */
    public static void setRegisterRetryCount(Context cntx, int newVal) {
        CMCRegistryManager regMgr = CMCRegistryManager.getInstance(cntx);
        regMgr.setC2dmRegisterRetryCount(newVal);
    }

    public static int getResendIdCount(Context cntx) {
        CMCRegistryManager regMgr = CMCRegistryManager.getInstance(cntx);
        return regMgr.getC2dmSendRegIdRetryCount();
    }

    public static void setResendIdCount(Context cntx, int newVal) {
        CMCRegistryManager regMgr = CMCRegistryManager.getInstance(cntx);
        regMgr.setC2dmSendRegIdRetryCount(newVal);
    }

    public static void clearRegistrationId(Context cntx) {
        // Clearing stores an empty string rather than null, so getRegistrationId returns an empty
        // string afterwards.
        CMCRegistryManager.getInstance(cntx).setC2DMRegId("");
    }

    public static void setRegistrationId(Context context, String regID) {
        CMCRegistryManager regMgr = CMCRegistryManager.getInstance(context);
        regMgr.setC2DMRegId(regID);
    }

    public static String getRegistrationId(Context context) {
        CMCRegistryManager regMgr = CMCRegistryManager.getInstance(context);
        return regMgr.getC2DMRegId();
    }

    public static boolean getC2dmSendRegIdStatus(Context cntx) {
        CMCRegistryManager regMgr = CMCRegistryManager.getInstance(cntx);
        return regMgr.getIsReadyToRcvMsg();
    }

    public static void setC2dmSendRegIdStatus(Context cntx, boolean val) {
        CMCRegistryManager regMgr = CMCRegistryManager.getInstance(cntx);
        regMgr.setIsReadyToRcvMsg(val);
    }

    public static void saveGoogleId(Context context) {
        CMCRegistryManager regMgr = CMCRegistryManager.getInstance(context);
        // A null sending account never overwrites the stored Google account.
        if (regMgr.getSendingGoogleAccount() != null) {
            regMgr.setGoogleAccount(regMgr.getSendingGoogleAccount());
        }
    }

    /**
     * Lookup order is the stored Google account, then the sending account. When both are null, the
     * first device Google account is only written with setCachedGoogleAccount, and the method
     * still returns null.
     */
    public static String getGoogleID(Context context) {
        CMCRegistryManager regMgr = CMCRegistryManager.getInstance(context);
        String ret = regMgr.getGoogleAccount();
        if (ret == null) {
            ret = regMgr.getSendingGoogleAccount();
            if (ret == null) {
                String[] account = getAllGoogleAccounts(context);
                if (account.length > 0)
                    regMgr.setCachedGoogleAccount(account[0]);
                else
                    CMLog.logD("C2DMessaging", "ret == null");
            }
        }
        return ret;
    }

    /**
     * Collects the names of accounts whose type is exactly com.google, in AccountManager order.
     * Returns an empty array, never null, when there are none.
     */
    public static String[] getAllGoogleAccounts(Context context) {
        String[] returnValue = null;
        ArrayList<String> returnArray = new ArrayList<String>();
        AccountManager accountMgr = AccountManager.get(context);
        Account[] accounts = accountMgr.getAccounts();
        for (Account account : accounts) {
            if (account.type.equals("com.google")) {
                returnArray.add(account.name);
            }
        }
        returnValue = new String[returnArray.size()];
        returnArray.toArray(returnValue);
        return returnValue;
    }

}
