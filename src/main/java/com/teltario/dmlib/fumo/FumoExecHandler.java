/*
 * Handles an exec command on a FUMO node. For DOWNLOAD_AND_UPDATE it records the handle type in
 * the registry and queues a FOTA session message for the task scheduler that carries the
 * FotaDLExecuter. Pending user- and network-initiated DM session trigger messages are removed
 * before the new message is added.
 */
package com.teltario.dmlib.fumo;

import android.os.Message;

import com.teltario.dmlib.syncml.message.management.Status;
import com.teltario.dmlib.util.DMLog;
import com.teltario.dmlib.vdm.NodeExecuteHandler;
import com.teltario.dmlib.vdm.TaskScheduler;
import com.teltario.dmlib.vdm.VdmEngine;
import com.teltario.dmlib.vdm.VdmException;

public class FumoExecHandler implements NodeExecuteHandler {
    /**
     * FotaDLExecuter reads this registry key after a successful download to decide whether to go
     * on to CONFIRM_UPDATE.
     */
    public static String PREF_FOTA_HANDLE_TYPE = "FOTAHandleType";

    private FotaDLExecuter.FumoHandleType mType;
    private FotaDLExecuter mDLHandler;
    private TaskScheduler mTaskScheduler;

    public FumoExecHandler(FotaDLExecuter.FumoHandleType type, FotaDLExecuter handler) {
        mType = type;
        mDLHandler = handler;
        mTaskScheduler = TaskScheduler.getInstance();
    }

    @Override
    public void execute(Status status, String correlator) throws VdmException {
        // Only DOWNLOAD_AND_UPDATE has a case; DOWNLOAD and UPDATE leave the switch without any
        // effect.
        switch (mType) {
            case DOWNLOAD_AND_UPDATE:
                // The type is stored before the message is queued, so it is in place when the
                // download finishes.
                VdmEngine.getRegistry().setStringValue(PREF_FOTA_HANDLE_TYPE, mType.name());
                Message msg = new Message();
                // FOTA session message for the task scheduler
                msg.what = 3;
                msg.arg1 = mType.ordinal(); // DOWNLOAD or UPDATE .etc.
                // The receiver gets the executor through obj and the handle type through arg1.
                msg.obj = mDLHandler;
                // 1: network initiated DM session trigger
                if (mTaskScheduler.hasMessages(1)) {
                    DMLog.logW("FumoExecHandler", "remove messages TaskScheduler.NETWORK_INITIAL_TRIGGER_DM_SESSION from mTaskScheduler.");
                    mTaskScheduler.removeMessages(1);
                }
                // 0: user initiated DM session trigger
                if (mTaskScheduler.hasMessages(0)) {
                    DMLog.logW("FumoExecHandler", "remove messages TaskScheduler.USER_INITIAL_TRIGGER_DM_SESSION from mTaskScheduler.");
                    mTaskScheduler.removeMessages(0);
                }
                // The FOTA message is added only after both trigger codes have been cleared from
                // the scheduler.
                mTaskScheduler.addPendingMessage(msg);
                break;
        }
    }
}
