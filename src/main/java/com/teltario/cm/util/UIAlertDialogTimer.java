/*
 * Applies two optional countdowns to a DMDialog, each ticking once a second. One keeps the buttons
 * disabled for a minimum time while showing the remaining seconds on the positive button; the
 * other dismisses the dialog after a maximum time. A time of zero or less switches a countdown
 * off. start launches the enabled countdowns that are not running, and cancelTimer stops both.
 * Each timer's isAlive flag is set by start and cleared on finish or cancel.
 */
package com.teltario.cm.util;

import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.widget.Button;

import com.android.internal.app.AlertActivity;
import com.teltario.cm.mmi.dialog.DMDialog;

import java.util.ArrayList;

public class UIAlertDialogTimer {

    private ButtonEnableTimer mBtnTimer;

    private int mMaxTimeMillis = -1; // default no timeout

    private int mMinTimeMillis = -1; // default enable all the time

    private DialogDismissTimer mDlgTimer;

    /**
     * Both timers are built here, so with a positive minimum the buttons are disabled immediately,
     * before start. The positive button must already exist, because its text is read
     * unconditionally.
     */
    public UIAlertDialogTimer(DMDialog pUIAlertDialog, int maxTimeMillis, 
            int minTimeMillis) {
        mMaxTimeMillis = maxTimeMillis;
        mMinTimeMillis = minTimeMillis;
        mDlgTimer = new DialogDismissTimer(pUIAlertDialog, mMaxTimeMillis);
        mBtnTimer = new ButtonEnableTimer(pUIAlertDialog, mMinTimeMillis);
    }
    
    private boolean isBtnEnableTimerAlive() {
        return mBtnTimer.isAlive;
    }
    
    private boolean isDlgDismissTimerAlive() {
        return mDlgTimer.isAlive;
    }

    public void start() {
        // a timer that is already alive is left as it is
        if (mMaxTimeMillis > 0) {
            if (!isDlgDismissTimerAlive()) {
                mDlgTimer.start();
                mDlgTimer.isAlive = true;
            }
        }

        if (mMinTimeMillis > 0) {
            if (!isBtnEnableTimerAlive()) {
                mBtnTimer.start();
                mBtnTimer.isAlive = true;
            }
        }
    }

    public void cancelTimer() {
        if (isDlgDismissTimerAlive())
            mDlgTimer.cancel();
        if (isBtnEnableTimerAlive())
            mBtnTimer.cancel();
        // Flags are cleared even for timers that never ran, so a later start can launch both
        // again.
        mDlgTimer.isAlive = false;
        mBtnTimer.isAlive = false;
    }

    public void setDialogDismissCallback(Runnable callback) {
        // Ignored when there is no timeout.
        if (mMaxTimeMillis > 0) {
            mDlgTimer.setOnFinishCallback(callback);
        }
    }

    class ButtonEnableTimer extends CountDownTimer {

        private DMDialog mDlg;

        private ArrayList<Button> mBtnList;

        private String mPositiveButtonText; // original positive Button text

        private Runnable mBtnEnableCallback;
        
        /**
         * Read and written directly by the outer class.
         */
        private boolean isAlive;

        public ButtonEnableTimer(DMDialog dlg, long millisInFuture) {
            // A one-second interval lets onTick show whole seconds.
            super(millisInFuture, 1000);
            mDlg = dlg;
            // before dialog show, make all buttons unEnable
            mPositiveButtonText = (String) mDlg.getButton(DialogInterface.BUTTON_POSITIVE).getText();
            CMLog.logD(UIAlertDialogTimer.this, "mPositiveButtonText: " + mPositiveButtonText, true);
            // Drops any "(" suffix, e.g. "OK( 3 )" becomes "OK", so the countdown is not appended
            // twice.
            if( mPositiveButtonText.indexOf("(") != -1){
            mPositiveButtonText = mPositiveButtonText.substring(0, mPositiveButtonText.indexOf("("));
            }
            mBtnList = new ArrayList<Button>();
            initBtnList();
            for (int i = 0; i < mBtnList.size(); i++)
                if (mMinTimeMillis > 0)
                    mBtnList.get(i).setEnabled(false);
        }

        @Override
        public void onFinish() {
            CMLog.logD(UIAlertDialogTimer.this, "=========== ButtonEnableTimer is finish ===========", true);
            // Leaves "( 0 )" on the label, e.g. "OK( 0 )", rather than restoring the bare text.
            mDlg.getButton(DialogInterface.BUTTON_POSITIVE).setText(mPositiveButtonText + "( 0 )");
            // when dialog show finish, we make all buttons to be enable
            for (int i = 0; i < mBtnList.size(); i++)
                mBtnList.get(i).setEnabled(true);
            // the callback will be executed in a new working thread
            if (mBtnEnableCallback != null)
                new Thread(mBtnEnableCallback).start();
            isAlive = false;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division rounds down, so 4500 ms remaining shows "OK( 4 )".
            mDlg.getButton(DialogInterface.BUTTON_POSITIVE).setText(mPositiveButtonText + "( "
                    + millisUntilFinished / 1000 + " )");
            CMLog.logD(UIAlertDialogTimer.this, "=========== ButtonEnableTimer is alive =========== "
                    + millisUntilFinished, true);
        }

        private void initBtnList() {
            if (mDlg.getButton(DialogInterface.BUTTON_POSITIVE) != null)
                mBtnList.add(mDlg.getButton(DialogInterface.BUTTON_POSITIVE));
            if (mDlg.getButton(DialogInterface.BUTTON_NEGATIVE) != null)
                mBtnList.add(mDlg.getButton(DialogInterface.BUTTON_NEGATIVE));
            if (mDlg.getButton(DialogInterface.BUTTON_NEUTRAL) != null)
                mBtnList.add(mDlg.getButton(DialogInterface.BUTTON_NEUTRAL));
        }

    }

    class DialogDismissTimer extends CountDownTimer {

        /**
         * Declared as AlertActivity, so the DMDialog passed by the outer constructor must be one.
         */
        private AlertActivity mDlg;

        private Runnable mDlgDismissCallback;
        
        private boolean isAlive;

        public DialogDismissTimer(AlertActivity dlg, long millisInFuture) {
            super(millisInFuture, 1000);
            mDlg = dlg;
        }

        @Override
        public void onFinish() {
            CMLog.logD(this, "========== DialogDismissTimer is finish ==========");
            // Rechecks the maximum time, so a non-positive timeout never dismisses the dialog or
            // runs the callback.
            if (mMaxTimeMillis > 0) {
                mDlg.dismiss();
                // the callback will be executed in a new working thread
                if (mDlgDismissCallback != null)
                    new Thread(mDlgDismissCallback).start();
            }
            isAlive = false;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            CMLog.logD(this, "========== DialogDismissTimer is alive ========== " + millisUntilFinished);
        }

        /**
         * The callback runs on a new thread, not the UI thread, so it must not change views
         * directly.
         */
        public void setOnFinishCallback(Runnable callback) {
            mDlgDismissCallback = callback;
        }

    }

}
