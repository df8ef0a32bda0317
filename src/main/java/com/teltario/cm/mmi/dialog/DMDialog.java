/*
 * Base for the service-driven alert activities. Each one is started with an IMmiCallback binder in
 * its intent and fetches the shared alert descriptor through it. It sets default button and cancel
 * settings, then lets the subclass's customSetupDialog adjust mAlertParams before setupAlert
 * builds the dialog. When the intent's setupTimer extra is true, onStart starts a single static
 * UIAlertDialogTimer whose dismiss callback reports a timeout to the service, and onPause drops it
 * once the activity is finishing. Subclasses answer button presses through onClick.
 */
package com.teltario.cm.mmi.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Button;

import com.android.internal.app.AlertActivity;
import com.teltario.cm.CMCRegistryManager;
import com.teltario.cm.CMService;
import com.teltario.cm.IMmiCallback;
import com.teltario.cm.UIAlertParaDescriptor;
import com.teltario.cm.util.CMLog;
import com.teltario.cm.util.UIAlertDialogTimer;

public abstract class DMDialog extends AlertActivity implements DialogInterface.OnClickListener {

    protected Context mContext = null;
    protected IMmiCallback mService = null;
    protected boolean mIsStartTimer = true;
    protected Intent mPassInIntent;
    protected CMCRegistryManager mRegMgr;
    /**
     * Static, so the descriptor from the latest getDialog call is shared by all dialogs and read
     * later by setupTimer.
     */
    protected static UIAlertParaDescriptor mUAPd;
    /**
     * Static, so at most one countdown exists across dialog instances; setupTimer skips creation
     * while it is non-null.
     */
    protected static UIAlertDialogTimer mTimer;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mPassInIntent = getIntent();
        // The binder that DialogFactory put under this key; every later service call in these
        // dialogs goes through it.
        mService = (IMmiCallback) mPassInIntent.getIBinderExtra("mmicallback");
        mRegMgr = CMCRegistryManager.getInstance(this);
        mAlertParams.mCancelable = false;
        // Defaults are set before getDialog so that customSetupDialog can override them.
        mAlertParams.mNegativeButtonText = getString(android.R.string.cancel);
        getDialog();
    }

    protected void onStart() { 
        super.onStart();
        if (mPassInIntent != null && mPassInIntent.getBooleanExtra("setupTimer", false)) {
            setupTimer();
        }  
    }

    public void getDialog() {

        String positiveButtonText = getString(android.R.string.yes);
        try {
            // On RemoteException, mUAPd keeps whatever an earlier dialog stored, because the field
            // is static.
            mUAPd = mService.getUIAlertParaDescriptor();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (mUAPd != null && !TextUtils.isEmpty(mUAPd.mPositiveButtonText)) {
            positiveButtonText = mUAPd.mPositiveButtonText;
        } 

        mAlertParams.mCancelable = false;
        mAlertParams.mPositiveButtonText = positiveButtonText;
        mAlertParams.mPositiveButtonListener = this;
        // Order matters: the subclass edits mAlertParams after the defaults above, and setupAlert
        // then builds the dialog from the final values.
        customSetupDialog();
        setupAlert();
    }

    /**
     * Returns the button of this dialog for the given button id
     */
    public Button getButton(int whichButton) {
        // mAlert's buttons exist once setupAlert has run during onCreate.
        return mAlert.getButton(whichButton);
    }

    abstract void customSetupDialog();

    protected void onPause() {
        super.onPause();
        // An answered dialog lets go of its timer before the next alert's dialog starts and sets up its own.
        if (isFinishing() && mTimer != null) {
            mTimer.cancelTimer();
            mTimer = null;
        }
    }

    protected void onDestroy() { 
        super.onDestroy();
    }

    public void setupTimer() {
        // Without a descriptor there are no time limits, so no timer is started.
        if (mUAPd == null) {
            CMLog.logD(this, "Error @ setupTimer, mUAPd is null\n");
            return;
        }
        if (mTimer != null) {
            CMLog.logD(this, "Timer has set\n");
        } else {
            CMLog.logD(this, "================================\n"
                            + "(mMaxTime, mMinTime) : "
                            + "(" + mUAPd.mMaxTime   // mMaxTime in 1000ms
                            + ", " + mUAPd.mMinTime + ")\n"   // mUAPd.mMinTime in 1000ms
                            + "================================");
            // Descriptor times are in seconds: an mMaxTime of 60 and an mMinTime of 10 become
            // 60000 and 10000 ms.
            mTimer = new UIAlertDialogTimer(this, mUAPd.mMaxTime*1000, mUAPd.mMinTime*1000);
            mTimer.setDialogDismissCallback(new Runnable() {
                public void run() {
                    try {
                        // false: "Do not show again" checkBox not set,
                        // -1: user didn't give a choice
                        mService.notifyUIAlertDialogResult(CMService.UIAlertResult.TIMOUT.ordinal(), -1, false, null);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
            mTimer.start();
        }
    }
}
