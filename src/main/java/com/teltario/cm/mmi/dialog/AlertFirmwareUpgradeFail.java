/*
 * Firmware-update failure notice that closes itself. Each time the window gains focus, a daemon
 * Timer is started that cancels the dialog after 5000 ms, and a button press or any cancel stops
 * it through cancelTimer. The private mTimer here hides the inherited field, so this class's
 * cancelTimer acts on the java.util.Timer.
 */
package com.teltario.cm.mmi.dialog;

import android.content.DialogInterface;

import com.teltario.cm.R;
import com.teltario.cm.util.CMLog;

import java.util.Timer;
import java.util.TimerTask;

public class AlertFirmwareUpgradeFail extends AlertDisplayDialog implements DialogInterface.OnCancelListener {

    
    private Timer mTimer ;
    private TimerThread timer_task ;
    
	@Override
	void customSetupDialog() {
		mAlertParams.mTitle = getText(R.string.firmware_update_title);
		mAlertParams.mMessage = mUAPd.mDialogContent;
		mAlertParams.mOnCancelListener = this;
		// Both callbacks go to this class: onClick handles the button, and onCancel handles any
		// cancel, including the one made by the timer task.
		mAlertParams.mOnClickListener = this;
	}
	
    public void cancelTimer() {
	   CMLog.logD(this, "cancelTimer()");
	   if (timer_task != null)
		   timer_task.cancel();
	   if (mTimer != null)
		   mTimer.cancel();
   }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	CMLog.logD(this, "onWindowFocusChanged hasFocus = " + hasFocus );
    	// Only a focus gain starts a timer; Timer(true) runs as a daemon thread, so it does not
    	// keep the process alive.
    	if (hasFocus) {
	   		mTimer = new Timer(true);
	   		timer_task = new TimerThread(this);
	   		/* schedule  */
	   		mTimer.schedule(timer_task, 5000);
	   	}
    }
    
    public void onCancel(DialogInterface dialog) {
    	CMLog.logD(this, "onCancel()");
    	cancelTimer();
    }

	public void onClick(DialogInterface pDialog, int pWhich) {
		CMLog.logD(this, "onClick()");
		cancelTimer();
		switch (pWhich) {
		case DialogInterface.BUTTON_POSITIVE : 
			// cancel rather than dismiss, so onCancel also fires.
			pDialog.cancel();
			break;
			
		default : 
			/*do nothing.*/	
		}
	}

    /**
     * Runs on the timer thread and cancels the dialog it was given, which in turn reaches
     * onCancel.
     */
    class TimerThread extends TimerTask {
    	
    	DialogInterface mDialog;
    	public TimerThread(DialogInterface pDialog) {
    		mDialog = pDialog;
		}

		@Override
        public void run() {
            CMLog.logD(this, "TimerThread ");
            mDialog.cancel();
        }
    }

}
