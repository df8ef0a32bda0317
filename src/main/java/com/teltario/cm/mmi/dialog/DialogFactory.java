/*
 * Starts the dialog activity for a service request. createDMDialog turns an integer id into a
 * CMService.DialogId by ordinal, picks the matching dialog class, and launches it with the service
 * callback binder and a setupTimer flag. The flag defaults to true and is set to false for the
 * download confirmation, update confirmation and firmware-upgrade-fail dialogs. DMDialog reads
 * both extras when the activity starts.
 */
package com.teltario.cm.mmi.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.teltario.cm.CMService;
import com.teltario.cm.IMmiCallback;

public class DialogFactory {

    private IMmiCallback mService = null;
    private Context mContext = null;

    public DialogFactory(IMmiCallback pService, Context pContext) {
        mService = pService;
        mContext = pContext;
    }

    public void createDMDialog(int dialogId) {
        Intent loStartDialogIntent;
        loStartDialogIntent = new Intent();
        // Needed because mContext may be a service or application context rather than an activity,
        // and Android requires a new task when starting an activity from such a context.
        loStartDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Passed as an IBinder so that DMDialog.onCreate can read it back with getIBinderExtra
        // under the same key.
        loStartDialogIntent.putExtra("mmicallback", (IBinder) mService);
        loStartDialogIntent.putExtra("setupTimer", true);

        // dialogId must be a DialogId ordinal: a negative or too-large value throws
        // ArrayIndexOutOfBoundsException here, and a valid constant with no case below throws an
        // Error.
        switch(CMService.DialogId.values()[dialogId]) {
            case CONFIRM_DOWNLOAD:
                loStartDialogIntent.setClass(mContext, ConfirmDLDialog.class);
                // Putting the same key again replaces the true set above; ConfirmDLDialog runs its
                // own 30-second timer instead.
                loStartDialogIntent.putExtra("setupTimer", false);
                break;
            case CONFIRM_UPDATE:
                loStartDialogIntent.setClass(mContext, ConfirmUPDialog.class);
                loStartDialogIntent.putExtra("setupTimer", false);
                break;
            case UI_ALERT_DISPLAY:
                loStartDialogIntent.setClass(mContext, AlertDisplayDialog.class);
                break;
            case UI_ALERT_CONFIRM:
                loStartDialogIntent.setClass(mContext, AlertConfirmDialog.class);
                break;
            case UI_ALERT_SINGLE_CHOICE:
                loStartDialogIntent.setClass(mContext, AlertSingleChoiceDialog.class);
                break;
            case UI_ALERT_MULTIPLE_CHOICE:
                loStartDialogIntent.setClass(mContext, AlertMultiChoiceDialog.class);
                break;
            case UI_ALERT_INPUT:
                loStartDialogIntent.setClass(mContext, AlertInputDialog.class);
                break;
            case UI_ALERT_TIME_INPUT:
                loStartDialogIntent.setClass(mContext, AlertInputTimeDialog.class);
                break;
            case UI_ALERT_DATE_INPUT:
                loStartDialogIntent.setClass(mContext, AlertInputDateDialog.class);
                break;
            case UI_ALERT_FIRMWARE_UPGRADE_FAIL:
                loStartDialogIntent.setClass(mContext, AlertFirmwareUpgradeFail.class);
                loStartDialogIntent.putExtra("setupTimer", false);
                break;
            default:
            	throw new Error(this.getClass().getSimpleName()+".java: The dialogId is dismatch in createDMDialog().");
        }
        mContext.startActivity(loStartDialogIntent);
    }
}
