/*
 * Shows a yes/no confirmation with the message from mUAPd and reports the answer to the service.
 * Both buttons dismiss the dialog, stop the inherited timer and send a CONFIRMATION result whose
 * boolean is true only for the positive button.
 */
package com.teltario.cm.mmi.dialog;

import android.content.DialogInterface;
import android.os.RemoteException;

import com.teltario.cm.CMService;

public class AlertConfirmDialog extends DMDialog {

	@Override
	public void onClick(DialogInterface pDialog, int pWhich) {
		switch (pWhich) {
		case DialogInterface.BUTTON_NEGATIVE : 
			pDialog.dismiss();
			mTimer.cancelTimer();
			try {
				// A confirmation carries no choice index (-1) and no text (null); false marks the
				// answer as No.
				mService.notifyUIAlertDialogResult(CMService.UIAlertResult.CONFIRMATION.ordinal(), -1, false, null);
			} 
			catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
				
		case DialogInterface.BUTTON_POSITIVE : 
			pDialog.dismiss();
			mTimer.cancelTimer();
			try {
				mService.notifyUIAlertDialogResult(CMService.UIAlertResult.CONFIRMATION.ordinal(), -1, true, null);
			} 
			catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
			
		default :
			/*do nothing.*/
		}
	}

	@Override
	void customSetupDialog() {
		// Registering this class as the negative listener routes the No button into onClick's
		// BUTTON_NEGATIVE case.
		mAlertParams.mNegativeButtonListener = this;
		mAlertParams.mNegativeButtonText = getText(android.R.string.no);
		mAlertParams.mMessage = mUAPd.mDialogContent;
	}
}
