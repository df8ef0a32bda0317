/*
 * Single-choice list whose selection is kept as a one-bit mask in mUAPd.mChoicedFlag. Setup turns
 * the mask into the preselected index, tapping an item stores 2 to the power of its index, the
 * positive button sends the mask as CHOICE_LIST_SELECTION, and No sends CANCEL.
 */
package com.teltario.cm.mmi.dialog;

import android.content.DialogInterface;
import android.os.RemoteException;

import com.teltario.cm.CMService;
import com.teltario.cm.util.CMLog;

public class AlertSingleChoiceDialog extends DMDialog {
    
    @Override
    void customSetupDialog(){
            mAlertParams.mIsSingleChoice = true;
            mAlertParams.mItems = mUAPd.mChoiceOptions;
            // Item taps also come to onClick, with pWhich equal to the non-negative item index, so
            // they fall to the default branch, apart from the negative button constants.
            mAlertParams.mOnClickListener = this;
            // mUAPd.mChoicedFlag = (1<<choice1) || (1<<choice2) ...
            if(mUAPd.mChoicedFlag == 0) {
            	mAlertParams.mCheckedItem = 0;
            	// Setting the flag to 1 makes the preselected item 0 the reported choice if the
            	// user confirms without tapping.
            	mUAPd.mChoicedFlag = 1;
            }
            else {
            	// Log base 2 turns the mask into an index, so flag 4 gives item 2; with several
            	// bits set, truncation keeps the highest one, so 6 gives 2.
            	mAlertParams.mCheckedItem = (int)(Math.log(mUAPd.mChoicedFlag)/Math.log(2));
            }
            mAlertParams.mNegativeButtonText = getText(android.R.string.no);
            mAlertParams.mNegativeButtonListener = this;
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
            
            try {
                mService.notifyUIAlertDialogResult(CMService.UIAlertResult.CHOICE_LIST_SELECTION.ordinal(), mUAPd.mChoicedFlag, false, null);
            } 
            catch (RemoteException e) {
                e.printStackTrace();
            }            
            break;
            
        default:
            // Item index 3 stores 8, replacing any earlier choice so that only one bit is set.
            mUAPd.mChoicedFlag = (int)(Math.pow(2, pWhich));
            CMLog.logD(this, "=========================" + " ChoiceFlage : " + mUAPd.mChoicedFlag + "=========================");
            break;
        }//end of switch
    }
}
