/*
 * Shows a yes/no alert whose text points the user to the Wi-Fi advanced settings page. The text is
 * a format string filled with the "always" Wi-Fi policy label and the Yes label. onCreate prepares
 * the text and the target action, customSetupDialog puts them into the alert parameters, and
 * setupAlert then builds the dialog. Yes opens that settings page and No only dismisses.
 */
package com.teltario.cm.mmi.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.internal.app.AlertActivity;
import com.teltario.cm.R;

public class AlertWifisleeppolicyCheckDialog extends AlertActivity implements DialogInterface.OnClickListener {
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mTargetSettingsPage = android.provider.Settings.ACTION_WIFI_IP_SETTINGS;
        // mDispText must be set before customSetupDialog reads it; the format string receives the
        // policy label as its first argument and the Yes label as its second.
        mDispText = String.format(getString(R.string.goto_wifi_advanced_settings_page), getString(R.string.wifi_policy_always), getText(android.R.string.yes));
        
        // customSetupDialog must run before setupAlert, because setupAlert builds the dialog from
        // mAlertParams as they stand at that call.
        customSetupDialog();
        setupAlert();
    }

    public void onClick(DialogInterface pDialog, int pWhich) {
        switch (pWhich) {
        case DialogInterface.BUTTON_POSITIVE: {
            Intent wifiIntent;
            // The intent carries only the settings action chosen in onCreate, so changing the
            // target page means changing mTargetSettingsPage there.
            wifiIntent = new Intent(mTargetSettingsPage);
            startActivity(wifiIntent);
            pDialog.dismiss();
            break;
            }
        case DialogInterface.BUTTON_NEGATIVE:
            pDialog.dismiss();
            break;
        }
    }

    void customSetupDialog() {
        LayoutInflater factory = LayoutInflater.from(this);

        // Inflate a custom (AlertDialog) view
        factory.inflate(R.layout.cm_dialog_title, null);
        final View textView = factory.inflate(R.layout.cm_dialog_info_text, null);

        TextView contentTv = (TextView) textView.findViewById(R.id.cm_info_text_id);
        contentTv.setText(mDispText);

        mAlertParams.mView = textView;
        mAlertParams.mPositiveButtonListener = this;
        mAlertParams.mPositiveButtonText = getText(android.R.string.yes);
        mAlertParams.mNegativeButtonListener = this;
        mAlertParams.mNegativeButtonText = getText(android.R.string.no);
    }
    
    // general data member.

    private String mTargetSettingsPage;
    private String mDispText;
}
