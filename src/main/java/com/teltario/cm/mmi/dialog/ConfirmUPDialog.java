/*
 * Asks the user to install an update now or postpone it, with a spinner for the postpone interval.
 * onCreate loads the spinner labels before the base class builds the dialog. customSetupDialog
 * shows the stored postpone time in minutes and preselects the matching interval. onClick either
 * starts the install, or stores the chosen interval and asks the service to postpone. Button
 * labels depend on the ro.product.carrier system property.
 */
package com.teltario.cm.mmi.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltario.cm.R;
import com.teltario.cm.util.CMLog;

public class ConfirmUPDialog extends DMDialog {

    /**
     * Spinner labels; position i stands for mTimeInMS[i], because onClick indexes that array by
     * the selected spinner position.
     */
    String[] mTimeItems = {
            "1hour", "3hours", "6hours", "1day"
    };
    /**
     * Postpone intervals in milliseconds: 3,600,000 (1 h), 10,800,000 (3 h), 21,600,000 (6 h) and
     * 86,400,000 (24 h), all within int range.
     */
    int[] mTimeInMS = {
            60 * 60 * 1000, 3 * 60 * 60 * 1000, 6 * 60 * 60 * 1000, 24 * 60 * 60 * 1000
    };
    Spinner mSpinner;

    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, which builds the spinner's adapter in customSetupDialog.
        mTimeItems = getResources().getStringArray(R.array.postpone_time_text);
        super.onCreate(savedInstanceState);
    }


    void customSetupDialog() {
    	// Compared case-insensitively, so "tmo" also selects the first label set below.
    	boolean isTMO= "TMO".equalsIgnoreCase(SystemProperties.get("ro.product.carrier"));
        String title = null;
        // mRegMgr is the base class's, set in DMDialog.onCreate before this method runs; the
        // stored time is shown in whole minutes, for example 10,800,000 ms / 60000 gives 180.
        String message = getString(R.string.update_dialog_text) + "\n"
                + getString(R.string.install_time) + mRegMgr.getPostponeTime() / 60000 + getString(R.string.minutes)
                + "\n";
        String negativeButtonMessage;

        ScrollView rootLayout = (ScrollView) LayoutInflater.from(this).inflate(R.layout.alert_install_dialog, null);

        TextView tv = (TextView) rootLayout.findViewById(R.id.message1);
        tv.setText(message);

        mSpinner = (Spinner) rootLayout.findViewById(R.id.spinner1);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mTimeItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSpinner.setAdapter(adapter);
        mSpinner.setOnItemSelectedListener(selectListener);
        int i;
        // Looks for the interval equal to the stored postpone time: for 21,600,000 the loop stops
        // at 2, and a value matching no entry leaves i at 4, which falls back to the first (1
        // hour) entry.
        for (i = 0; i < this.mTimeInMS.length; i++) {
            if (mRegMgr.getPostponeTime() == mTimeInMS[i]) {
                break;
            }
        }
        if (i >= this.mTimeInMS.length) {
            mSpinner.setSelection(0);
        } else {
        	mSpinner.setSelection(i);
        }

        if( isTMO ) {
            negativeButtonMessage = getString(R.string.postpone);
            mAlertParams.mPositiveButtonText = getText(R.string.update);
            mAlertParams.mNegativeButtonText = negativeButtonMessage;
        } else {
            negativeButtonMessage = getString(R.string.postpone) + "(3)";
            mAlertParams.mPositiveButtonText = getText(R.string.install);
            mAlertParams.mNegativeButtonText = negativeButtonMessage;
        }

        mAlertParams.mPositiveButtonListener = this;
        mAlertParams.mNegativeButtonListener = this;
        mAlertParams.mView = rootLayout;
        mAlertParams.mCancelable = false;

        if (!TextUtils.isEmpty(title)) {
            mAlertParams.mTitle = title;
        }
    }

    /**
     * Only logs; the selection is read from the spinner when the negative button is pressed.
     */
    private AdapterView.OnItemSelectedListener selectListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            CMLog.logD(this, "onItemSelected(" + position + "," + id + ")");
        }

        public void onNothingSelected(AdapterView<?> parent) {
            CMLog.logD(this, "onNothingSelected()");
        }
    };

    public void onClick(DialogInterface pDialog, int pWhich) {
        switch (pWhich) {
            case DialogInterface.BUTTON_POSITIVE:
                pDialog.cancel();
                try {
                    mService.doInstall();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                pDialog.cancel();
                // Converts the spinner position to milliseconds and saves it before doPostpone is
                // called.
                mRegMgr.setPostponeTime(mTimeInMS[mSpinner.getSelectedItemPosition()]);
                try {
                    mService.doPostpone();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
