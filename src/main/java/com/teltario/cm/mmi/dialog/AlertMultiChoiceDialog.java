/*
 * Multi-choice list whose selection lives as a bitmask in mUAPd.mChoicedFlag, where bit i set
 * means item i is checked. customSetupDialog expands the mask into the boolean array the list
 * shows. Each checkbox click updates both the array and the mask, the positive button sends the
 * mask as CHOICE_LIST_SELECTION, and No sends CANCEL.
 */
package com.teltario.cm.mmi.dialog;

import android.content.DialogInterface;
import android.os.RemoteException;

import com.teltario.cm.CMService;
import com.teltario.cm.util.CMLog;

public class AlertMultiChoiceDialog extends DMDialog implements DialogInterface.OnMultiChoiceClickListener {
    
    /**
     * Mirrors mChoicedFlag one entry per option; the list reads it and the checkbox callback
     * writes it.
     */
    private boolean[] mCheckedItems = null;
    
    @Override
    void customSetupDialog(){ /*CheckedItem || MultiChoiceItem*/
        // With null or empty options the array stays null and the list gets no check state.
        if (mUAPd.mChoiceOptions != null && mUAPd.mChoiceOptions.length > 0) {
            mCheckedItems = new boolean[mUAPd.mChoiceOptions.length];
            for (int count = 0; count < mCheckedItems.length; count++) {
                // Flag 5 (binary 101) with three options checks items 0 and 2 and leaves item 1
                // clear.
                if ((mUAPd.mChoicedFlag&(1<<count)) != 0) {
                    mCheckedItems[count] = true;
                }
                else {
                    mCheckedItems[count] = false;
                }
            }
        }
        
        mAlertParams.mIsMultiChoice = true;
        mAlertParams.mItems = mUAPd.mChoiceOptions;
        mAlertParams.mCheckedItems = mCheckedItems;
        mAlertParams.mOnCheckboxClickListener = this;
        mAlertParams.mNegativeButtonListener = this;
        mAlertParams.mNegativeButtonText = getText(android.R.string.no);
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
                // The mask is sent as the second argument and already reflects every checkbox
                // change made while the dialog was open.
                mService.notifyUIAlertDialogResult(CMService.UIAlertResult.CHOICE_LIST_SELECTION.ordinal(), mUAPd.mChoicedFlag, false, null);
            } 
            catch (RemoteException e) {
                e.printStackTrace();
            }            
        }//end of switch
    }

    @Override
    public void onClick(DialogInterface dialog, int pWhich, boolean pIsChecked) {
        
        // pWhich here is the item index, not a button constant.
        mCheckedItems[pWhich] = pIsChecked;
        
        // The shift binds tighter than | and &, so only bit pWhich changes; flag 5 with item 2
        // unchecked gives 5 & ~4 = 1, and then checking item 1 gives 1 | 2 = 3.
        if (pIsChecked)
            mUAPd.mChoicedFlag = mUAPd.mChoicedFlag | 1<<pWhich;
        else
            mUAPd.mChoicedFlag = mUAPd.mChoicedFlag & ~(1<<pWhich);
        CMLog.logD(this, "ChoiceFlage : " + mUAPd.mChoicedFlag);
    }
}
