/*
 * Asks the user to confirm a package download, showing its name, size in MB and description. These
 * come from the service's download descriptor or, when that is null, from the values stored in the
 * registry manager. Opening the activity clears the download notification, and each resume starts
 * a 30-second Timer whose task re-arms the notification and cancels the dialog if nobody answers.
 * Every button press and the cancel callback stop that timer first. Then Yes starts the download,
 * Later re-arms the notification and No cancels the DM session with a download-canceled result.
 */
package com.teltario.cm.mmi.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import com.teltario.cm.CMCRegistryManager;
import com.teltario.cm.CMClient;
import com.teltario.cm.CMDLNotification;
import com.teltario.cm.R;
import com.teltario.cm.RBDownloadDescriptor;
import com.teltario.cm.util.CMLog;
import com.teltario.dmlib.vdm.DownloadDescriptor;
import com.teltario.dmlib.vdm.fumo.VdmFumoUpdateResult;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class ConfirmDLDialog extends DMDialog implements DialogInterface.OnCancelListener {
    /**
     * This class's own registry manager field, set at construction; every method here reads it,
     * not the base class's field of the same name.
     */
    CMCRegistryManager mRegMgr;

    private Timer mTimer;
    private RBDownloadDescriptor mRBDd;
    private TimerThread timer_task;
    
    public ConfirmDLDialog() {
        mRegMgr = CMCRegistryManager.getInstance(this);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	// Runs before super.onCreate, which goes through DMDialog.getDialog to build and show the
	// alert.
	CMDLNotification.clearNotification(this);
        super.onCreate(savedInstanceState);
    }
   
    @Override
	protected void onResume() {
        super.onResume();
        // Daemon Timer; the delay of 30000 ms gives the user 30 s before TimerThread re-arms the
        // notification and cancels the dialog. The countdown of an earlier resume is cancelled first.
        if (mTimer != null) cancelTimer();
        mTimer = new Timer(true);
        timer_task = new TimerThread(this);
        mTimer.schedule(timer_task, 30000);
	}
    
    @Override
    void customSetupDialog() {
        double ddSize;
        String ddName;
        String ddDescription;
        String ddPriority;
        try {
            // A RemoteException is ignored, leaving mRBDd as it was (null on first creation), so
            // the registry values below are used.
            mRBDd = mService.getDLDescriptor();
        } catch (RemoteException e) {
        }

        if (mRBDd != null) {
            // Bytes to megabytes: 12,345,678 bytes / 1024 / 1024 is about 11.77, which the pattern
            // below prints as "11.77", while 1,048,576 bytes prints as "1".
            ddSize = ((double)mRBDd.size)/1024.0/1024.0;
            ddName = mRBDd.field[DownloadDescriptor.Field.NAME.ordinal()];
            ddDescription = mRBDd.field[DownloadDescriptor.Field.DESCRIPTION.ordinal()];
            ddPriority = mRBDd.getPriority();
        } else {
        	// no descriptor from the service, fall back to the stored values
        	ddSize = ((double)mRegMgr.getDLTotalSize())/1024.0/1024.0;
            ddName = mRegMgr.getDLName();
            ddDescription = mRegMgr.getDLDescription();
            ddPriority = mRegMgr.getPackagePriority();
        }

        StringBuilder message = new StringBuilder();
        String sSize= new DecimalFormat("###,###,###.##").format(ddSize);
        message.append(mContext.getString(R.string.confirmDownload_text1)).append("\n");
        message.append(ddName).append(" (").append(sSize).append(" MB)\n");
        message.append(ddDescription).append("\n");
        message.append(mContext.getString(R.string.confirmDownload_textok)).append(" ").append(mContext.getString(R.string.confirmDownload_textcancel)).append("\n");
        message.append(mContext.getString(R.string.confirmDownload_textwifi)).append(" ").append(mContext.getString(R.string.confirmDownload_textwifi2)).append("\n");
        // A title is set only while the network is roaming; otherwise this method sets none.
        if (TelephonyManager.getDefault().isNetworkRoaming()) {
            mAlertParams.mTitle = getText(R.string.confirmDownload_dialog_title);
        }
        mAlertParams.mMessage = message;
        mAlertParams.mCancelable = false;
        mAlertParams.mPositiveButtonText = getText(android.R.string.yes);
        mAlertParams.mPositiveButtonListener = this;
        mAlertParams.mOnCancelListener = this;
        // A package whose priority is exactly "priority" gets neither No nor Later; any other
        // value, including null, adds both, each wired to onClick.
        if (!"priority".equals(ddPriority)) {
            mAlertParams.mNegativeButtonListener = this;
            mAlertParams.mNegativeButtonText = getText(android.R.string.no);

            mAlertParams.mNeutralButtonListener = this;
            mAlertParams.mNeutralButtonText = getText(R.string.btn_text_later);
        }
    }
    
    /**
     * Timer task that runs on the Timer's background thread after the 30-second delay; it holds
     * the activity itself as the DialogInterface it cancels.
     */
    class TimerThread extends TimerTask {
        DialogInterface mDialog;
 
        public TimerThread(DialogInterface pDialog) {
            mDialog = pDialog;
        }

        @Override
        public void run() {
            CMLog.logD(this, "TimerThread ");
            try {
                // The same call with false as the Later button makes, so a timeout behaves like
                // choosing Later.
                mService.prepareDLNotification(false);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mDialog.cancel();
        }
    }
    
    /**
     * Stops both the pending task and the Timer thread; a cancelled Timer cannot schedule again,
     * which is why onResume creates a new one.
     */
    public void cancelTimer() {
        this.timer_task.cancel();
        this.mTimer.cancel();
    }

    public void onClick(DialogInterface pDialog, int pWhich) {
        // Stopped first so the 30-second task cannot fire after the user has answered.
        cancelTimer();
        switch (pWhich) {
        case DialogInterface.BUTTON_POSITIVE: // start download
            // The state goes back to IDLE before the download starts; Later leaves the state
            // unchanged.
            mRegMgr.setState(CMClient.DMClientState.IDLE);
            try {
                mService.doDownload();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            pDialog.cancel();
            break;
        case DialogInterface.BUTTON_NEUTRAL:  // later
            try {
                mService.prepareDLNotification(false);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            pDialog.cancel();
            break;
        case DialogInterface.BUTTON_NEGATIVE:  // cancel
            mRegMgr.setState(CMClient.DMClientState.IDLE);
            try {
                // Ends the session with the DOWNLOAD_CANCELED code of VdmFumoUpdateResult.
                mService.doCancelDMSession(VdmFumoUpdateResult.ResultCode.DOWNLOAD_CANCELED.getRsltCode());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            pDialog.cancel();
            break;
        }
    }

    public void onCancel(DialogInterface dialog) {
        CMLog.logD(this, "onCancel()");
        // Cancelling by any route stops the countdown, so the task does not act on a closed
        // dialog.
        cancelTimer();
    }
}
