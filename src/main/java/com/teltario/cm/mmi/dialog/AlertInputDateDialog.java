/*
 * Asks the user for a date with a DatePicker preset to today. The result goes to the service as
 * INPUT text in MMddyyyy form, or as CANCEL on No.
 */
package com.teltario.cm.mmi.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.DatePicker;

import com.teltario.cm.CMService;
import com.teltario.cm.util.CMLog;

import java.util.Calendar;

public class AlertInputDateDialog extends DMDialog {
    private DatePicker mDatePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The picker is built before super.onCreate, so it exists for any setup the base class
        // performs there.
        mDatePicker = new DatePicker(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    void customSetupDialog(){
        Calendar clndr = Calendar.getInstance();
        // Calendar months and DatePicker months are both 0-based, so the value passes straight
        // through.
        mDatePicker.updateDate(clndr.get(Calendar.YEAR) , clndr.get(Calendar.MONTH) , clndr.get(Calendar.DAY_OF_MONTH));

        mAlertParams.mTitle = mUAPd.mDialogContent;
        mAlertParams.mView = mDatePicker;
        mAlertParams.mNegativeButtonListener = this;
        mAlertParams.mNegativeButtonText = getText(android.R.string.no);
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
            // The month comes back 0-based and is shifted by one when formatted; month index 0
            // with day 7 gives the leading digits 0107, followed by the four-digit year.
            pDialog.dismiss();
            mTimer.cancelTimer();
            // date as MMddyyyy
            String result = String.format("%02d%02d%04d", mDatePicker.getMonth()+1, mDatePicker.getDayOfMonth(), mDatePicker.getYear());
            CMLog.logD(this, result, true);
            try {
                // The date travels as the text argument, with -1 for the choice index and false
                // for the flag.
                mService.notifyUIAlertDialogResult(CMService.UIAlertResult.INPUT.ordinal(), -1, false, result);
            } 
            catch (RemoteException e) {
                e.printStackTrace();
            }                
        }//end of switch
        
    }

}
