/*
 * Shows a message with an optional icon and title; when the positive button is pressed it
 * dismisses, stops the inherited timer and tells the service the message was closed, and other
 * buttons are ignored.
 */
package com.teltario.cm.mmi.dialog;

import android.content.DialogInterface;
import android.os.RemoteException;
import android.text.TextUtils;

import com.teltario.cm.CMService;

public class AlertDisplayDialog extends DMDialog {

	@Override
	public void onClick(DialogInterface pDialog, int pWhich) {
		switch (pWhich) {
		case DialogInterface.BUTTON_POSITIVE : 
			pDialog.dismiss();
			// The null checks let the close path finish even when the timer or service reference
			// is absent.
			if (mTimer != null) {
				mTimer.cancelTimer();
			}
			try {
				if (mService != null) {
					mService.notifyUIAlertDialogResult(CMService.UIAlertResult.DISPLAY_MSG_CLOSE.ordinal(), -1, false, null);
				}
			} 
			catch (RemoteException pEx) {
				pEx.printStackTrace();
			}
			break;
			
		default : 
			/*do nothing.*/	
		}
	}

	@Override
	void customSetupDialog() {
		mAlertParams.mMessage = mUAPd.mDialogContent;
		// -1 means no icon and leaves the default icon in place, just as a null or empty title
		// leaves the default title.
		if (mUAPd.mIcon != -1) {
			mAlertParams.mIconId = mUAPd.mIcon;
		}
		if (!TextUtils.isEmpty(mUAPd.mTitle)) {
			mAlertParams.mTitle = mUAPd.mTitle;
		}
	}
}
