/*
 * Asks for a time of day with a 24-hour TimePicker preset to the current hour and minute. It
 * reports the time to the service as six digits hhmmss with the seconds always 00, or reports
 * CANCEL on No.
 */
package com.teltario.cm.mmi.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.TimePicker;

import com.teltario.cm.CMService;
import com.teltario.cm.util.CMLog;

import java.util.Date;

/**
 * the required time format as "hhmmss".
 */
public class AlertInputTimeDialog extends DMDialog {
    private TimePicker mTimePicker;
      
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The picker is built and set to 24-hour view before super.onCreate, so it is ready for
        // any setup the base performs.
        mTimePicker = new TimePicker(this);
        mTimePicker.setIs24HourView(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    void customSetupDialog(){
        Date now = new Date();
        // Date.getHours and getMinutes read the local time zone, so the preset matches the device
        // clock.
        mTimePicker.setCurrentHour(now.getHours()); // assign current hour
        mTimePicker.setCurrentMinute(now.getMinutes()); // assign current min
        
        // Only the negative button is wired here; both buttons end up in onClick below.
        mAlertParams.mNegativeButtonListener = this;
        mAlertParams.mNegativeButtonText = getText(android.R.string.no);
        mAlertParams.mView = mTimePicker;
        mAlertParams.mTitle = mUAPd.mDialogContent;
    }

    @Override
    public void onClick(DialogInterface pDialog, int pWhich) {
        switch(pWhich){
        case DialogInterface.BUTTON_NEGATIVE :
            pDialog.dismiss();
            mTimer.cancelTimer();
            try {
                mService.notifyUIAlertDialogResult(CMService.UIAlertResult.CANCEL.ordinal(), -1, false, null);
            } 
            catch (RemoteException e) {
                e.printStackTrace();
            }
            break;
            
        case DialogInterface.BUTTON_POSITIVE :
            pDialog.dismiss();
            mTimer.cancelTimer();
            // The hour and minute are zero-padded and the seconds are fixed at 0, so 9:05 becomes
            // "090500".
            String result = String.format("%02d%02d%02d", mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute(), 0);
            CMLog.logD(this, "pick result : " + result, true);
            try {
                // The time is sent as INPUT text, with -1 for the choice index and false for the
                // flag.
                mService.notifyUIAlertDialogResult(CMService.UIAlertResult.INPUT.ordinal(), -1, false, result);
            } 
            catch (RemoteException e) {
                e.printStackTrace();
            }      
        }
    }
}
