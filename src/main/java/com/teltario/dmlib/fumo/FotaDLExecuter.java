/*
 * Runs a firmware-update flow as a state machine on the task scheduler's looper. setStatus posts a
 * Status ordinal as a message, and FUMOHandler records it in the registry under "FUMOStatus"
 * before acting on it. CONFIRM_DOWNLOAD fetches the download descriptor from the URL stored in the
 * DM tree and asks the FumoHandler to confirm, DOWNLOADING fetches the package, and CONFIRM_UPDATE
 * and EXECUTE_UPDATE confirm and run the update. Each step writes a FumoState to the tree node
 * <root>/State and persists the tree. Download outcomes go to the task scheduler through
 * onFinishDL. setHandleType with DOWNLOAD or DOWNLOAD_AND_UPDATE must run before a descriptor is
 * fetched, because it sets the tree path read for the descriptor URL.
 */
package com.teltario.dmlib.fumo;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.teltario.dmlib.transport.HttpLinkChannel;
import com.teltario.dmlib.tree.DMTree;
import com.teltario.dmlib.util.DMLog;
import com.teltario.dmlib.vdm.DownloadDescriptor;
import com.teltario.dmlib.vdm.PLStorage;
import com.teltario.dmlib.vdm.SessionStateObserver;
import com.teltario.dmlib.vdm.TaskScheduler;
import com.teltario.dmlib.vdm.VdmEngine;
import com.teltario.dmlib.vdm.VdmException;
import com.teltario.dmlib.vdm.fumo.FumoHandler;
import com.teltario.dmlib.vdm.fumo.FumoState;
import com.teltario.dmlib.vdm.fumo.VdmFumo;
import com.teltario.dmlib.vdm.fumo.VdmFumoUpdateResult;

import java.net.HttpURLConnection;

public class FotaDLExecuter {
    /**
     * FumoExecHandler sends the ordinal as msg.arg1, so reordering the constants changes the
     * number receivers see.
     */
    public static enum FumoHandleType {
        DOWNLOAD,
        UPDATE,
        DOWNLOAD_AND_UPDATE,
    }

    /**
     * Ordinals serve as message codes and as the integer stored under "FUMOStatus", and findStatus
     * compares stored integers against them, so reordering breaks resumption from values already
     * stored.
     */
    public static enum Status {
        READY_TO_FOTA,
        CONFIRM_DOWNLOAD,
        DOWNLOADING,
        CONFIRM_UPDATE,
        EXECUTE_UPDATE,
        END,
    }

    /**
     * A null value means the next getDD call fetches a fresh descriptor. It is cleared on
     * CONFIRM_DOWNLOAD, on CONFIRM_UPDATE, on a 404 and on a bad-descriptor error.
     */
    private DownloadDescriptor mDD = null;
    private TaskScheduler mTaskScheduler;
    private FUMOHandler mHandler;
    private Status currentStatus = Status.READY_TO_FOTA;
    private FumoHandler mFumoHandler;
    private String mDownloadUri;
    private String mRootUri;
    private FumoHandleType mHandleType;
    private DMTree mTree;
    private String mStateUri;
    private VdmFumo mVdmFumo;

    public FotaDLExecuter(String pRootUri, VdmFumo pVdmFumo, FumoHandler pFumoHandler) {
        mRootUri = pRootUri;
        mFumoHandler = pFumoHandler;
        mVdmFumo = pVdmFumo;
        mTaskScheduler = TaskScheduler.getInstance();
        mHandler = new FUMOHandler(mTaskScheduler.getLooper());
        // A root of "./FUMO" or "./FUMO/" gives "./FUMO/State" either way.
        mStateUri = (mRootUri.endsWith("/")?mRootUri:mRootUri+"/")+"State";
        mTree = DMTree.getDMTree();
    }

    /**
     * UPDATE leaves mDownloadUri unchanged, so it stays null unless a download type was set
     * earlier.
     */
    public void setHandleType(FumoHandleType handleType) {
        mHandleType = handleType;
        if (mHandleType == FumoHandleType.DOWNLOAD) {
            mDownloadUri = (mRootUri.endsWith("/")?mRootUri:mRootUri+"/")+"Download/PkgURL";
        } else if (mHandleType == FumoHandleType.DOWNLOAD_AND_UPDATE) {
            mDownloadUri = (mRootUri.endsWith("/")?mRootUri:mRootUri+"/")+"DownloadAndUpdate/PkgURL";
        }
    }

    /**
     * The descriptor is fetched lazily and cached. The result can still be null, and the handler
     * checks for that before using it.
     */
    public DownloadDescriptor getDD() throws VdmException  {
        if (mDD==null) getDDFromServer();
        return mDD;
    }

    /**
     * Reads the descriptor URL from the tree node at mDownloadUri and replaces the cache with the
     * parsed response.
     */
    private void getDDFromServer() throws VdmException {
        String ddUrl = mTree.getStringValue(mDownloadUri);
        HttpLinkChannel http = new HttpLinkChannel();
        mDD = http.requestOMADD(ddUrl);
    }


    /**
     * Maps the download result code to a FumoState and an onFinishDL outcome. Every branch reports
     * to the scheduler exactly once.
     */
    private void getDeltaFromServer() throws VdmException {
        if (mDD == null) {
            DMLog.logE("FOTADLHandler", "DD is null");
            setFumoState(FumoState.DOWNLOAD_FAILED);
            mTaskScheduler.onFinishDL(SessionStateObserver.SessionState.ABORTED, SessionStateObserver.SessionErrCode.ERROR_BAD_DD);
        } else {
            HttpLinkChannel http = new HttpLinkChannel();
            int downloadStatus = http.requestDownload(mDD, VdmEngine.getStorage(), PLStorage.ItemType.FUMODELTA);
            // 0: ok, -1: bad url, -2: maximum download times expired, otherwise an HTTP status
            if (downloadStatus == 0) {
                setFumoState(FumoState.DOWNLOAD_COMPLETE);
                // The registry value is written by FumoExecHandler. Only DOWNLOAD_AND_UPDATE
                // chains on to update confirmation; a plain download stops at DOWNLOAD_COMPLETE.
                String execType = VdmEngine.getRegistry().getStringValue(FumoExecHandler.PREF_FOTA_HANDLE_TYPE);
                if (FumoHandleType.DOWNLOAD_AND_UPDATE.name().equals(execType)) {
                    // The message is posted with a delay and runs after this handler returns, so
                    // onFinishDL below is reported first.
                    setStatus(Status.CONFIRM_UPDATE);
                }
                mTaskScheduler.onFinishDL(SessionStateObserver.SessionState.COMPLETE, SessionStateObserver.SessionErrCode.ERROR_CODE_OK);
            } else if (downloadStatus == -1) {
                setFumoState(FumoState.DOWNLOAD_FAILED);
                mTaskScheduler.onFinishDL(SessionStateObserver.SessionState.ABORTED, SessionStateObserver.SessionErrCode.ERROR_BAD_URL);
            }  else if (downloadStatus == -2) {
                setFumoState(FumoState.DOWNLOAD_FAILED);
                mTaskScheduler.onFinishDL(SessionStateObserver.SessionState.ABORTED, SessionStateObserver.SessionErrCode.ERROR_MAX_DL_TIMES_EXPIRE);
            } else if (downloadStatus == HttpURLConnection.HTTP_NOT_FOUND) {
                setFumoState(FumoState.DOWNLOAD_FAILED);
                // Dropping the cached descriptor on a 404 makes the next DOWNLOADING step fetch a
                // new one.
                mDD = null;
                mTaskScheduler.onFinishDL(SessionStateObserver.SessionState.ABORTED, SessionStateObserver.SessionErrCode.ERROR_BAD_URL);
            } else {
                // Any other code, such as a 500 status, aborts with ERROR_ABORT but keeps the
                // cached descriptor.
                setFumoState(FumoState.DOWNLOAD_FAILED);
                mTaskScheduler.onFinishDL(SessionStateObserver.SessionState.ABORTED, SessionStateObserver.SessionErrCode.ERROR_ABORT);
            }
        }
    }

    public void setStatus(Status status) {
        // Posting with a 10 ms delay means a call made from inside the handler queues the next
        // step instead of running it recursively.
        mHandler.sendEmptyMessageDelayed(status.ordinal(), 10);
    }

    public void onConfirmDownload(DownloadDescriptor pDownloadDescriptor) {
        // Only a true answer advances to DOWNLOADING; false leaves the flow waiting at this step.
        boolean download = mFumoHandler.confirmDownload(pDownloadDescriptor, mVdmFumo);
        if (download) {
            setStatus(Status.DOWNLOADING);
        }
    }

    public void onConfirmUpgrade() {
        boolean confirmed = mFumoHandler.confirmUpdate(mVdmFumo);
        if (confirmed) {
            setStatus(Status.EXECUTE_UPDATE);
        }
    }

    public void onExecuteUpdate() {
        String updatePkgPath = VdmEngine.getDownloadPkg().getFilename("dlpkg");
        VdmFumoUpdateResult result = mFumoHandler.executeUpdate(updatePkgPath, mVdmFumo);
        // Any result other than SUCCESSFUL is recorded as UPDATE_FAILED_NO_DATA, and a
        // VdmException from getFumoResult leaves the state at UPDATE_PROGRESSING.
        try { switch (result.getFumoResult()) {
            case SUCCESSFUL:
                setFumoState(FumoState.UPDATE_SUCCESSFUL_HAVE_DATA);
                break;
            default:
                setFumoState(FumoState.UPDATE_FAILED_NO_DATA);
        }} catch(VdmException e) {DMLog.logException(e);}

        // A report session is triggered only when the update ran synchronously.
        if (result.getSynchronousUpdate()) {
            try {
                mVdmFumo.triggerReportSession(result.getFumoResult());
            } catch (VdmException e) {
                DMLog.logException(e);
            }
        }
    }

    /**
     * Resumes only the CONFIRM_DOWNLOAD and DOWNLOADING steps from the stored status. Any other
     * value, for example the END ordinal 5 or an unset value, returns false and posts nothing.
     */
    public boolean findStatus() {
        int status = VdmEngine.getRegistry().getIntValue("FUMOStatus");
        DMLog.logE("FOTADLHandler", "findStatus() = "+status);
        if (status == Status.CONFIRM_DOWNLOAD.ordinal()) {
            setStatus(Status.CONFIRM_DOWNLOAD);
        } else if (status == Status.DOWNLOADING.ordinal()) {
            setStatus(Status.DOWNLOADING);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Errors are logged rather than thrown, so callers go on even if the tree write fails.
     */
    public void setFumoState(FumoState state) {
        try {
            DMLog.logE("FOTADLHandler", "setFumoState("+state.name()+")");
            mTree.replaceIntValue(mStateUri, state.val());
            mTree.writeToPersistentStorage();
        } catch (VdmException e) {
            DMLog.logException(e);
        }
    }

    /**
     * Messages run one at a time on the scheduler's looper, so the steps never overlap and
     * currentStatus and mDD are touched from that thread.
     */
    class FUMOHandler extends Handler {
        public FUMOHandler(Looper loop) {
            super(loop);
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.what must be a valid Status ordinal, or indexing values() throws.
            currentStatus = Status.values()[msg.what];
            DMLog.logD("FOTADLHandler", "currentStatus: " + currentStatus.name());
            // The previous value is read before it is overwritten, so a rejected transition can
            // restore it.
            int preStatus = VdmEngine.getRegistry().getIntValue("FUMOStatus");
            VdmEngine.getRegistry().setIntValue("FUMOStatus", currentStatus.ordinal());
            switch (currentStatus) {
                case CONFIRM_DOWNLOAD:
                    // If a package is already downloaded or ready to update, the confirm-download
                    // request is refused and the stored status is rolled back.
                    try { if (mVdmFumo.getState() == FumoState.UPDATE_READY_TO_UPDATE ||
                            mVdmFumo.getState() == FumoState.DOWNLOAD_COMPLETE) {
                            DMLog.logE("FOTADLHandler", "============ error status change ===========");
                            DMLog.logE("FOTADLHandler", "currentStatus: " + currentStatus.name());
                            DMLog.logE("FOTADLHandler", "preStatus: " + Status.values()[preStatus].name());
                            DMLog.logE("FOTADLHandler", "============================================");
                            DMLog.logE("FOTADLHandler", "restoore to pre state--> " + preStatus);
                            VdmEngine.getRegistry().setIntValue("FUMOStatus", preStatus);
                            // This break leaves the switch, so no descriptor is fetched.
                            break;
                        } else {
                            if (preStatus == Status.DOWNLOADING.ordinal()) {
                                DMLog.logE("FOTADLHandler", "============ error currentStatus change?? " +
                                        "DOWNLOADING -> CONFIRM_DOWNLOAD ==========");
                            }
                        }
                    } catch (VdmException e1) { DMLog.logException(e1);}
                    try {
                        // The cache is cleared so each confirmation uses a freshly fetched
                        // descriptor.
                        mDD = null;
                        getDD();
                        if (mDD != null) {
                            DMLog.logD("FOTADLHandler", "size: " + mDD.size +
                                    " name: " + mDD.getField(DownloadDescriptor.Field.NAME));
                            onConfirmDownload(mDD);
                            // Once the confirmation request returns, the stored status becomes
                            // DOWNLOADING, so findStatus would resume at the download step.
                            currentStatus = Status.DOWNLOADING;
                            VdmEngine.getRegistry().setIntValue("FUMOStatus", currentStatus.ordinal());
                        } else {
                            mTaskScheduler.onFinishDL(SessionStateObserver.SessionState.ABORTED, SessionStateObserver.SessionErrCode.ERROR_BAD_DD);
                        }
                    } catch (IllegalArgumentException e) {
                        DMLog.logException(e);
                        mTaskScheduler.onFinishDL(SessionStateObserver.SessionState.ABORTED, SessionStateObserver.SessionErrCode.ERROR_BAD_URL);
                    } catch (VdmException e) {
                        DMLog.logException(e);
                        mTaskScheduler.onFinishDL(SessionStateObserver.SessionState.ABORTED, e.getErrorCode());
                    }
                    break;

                case DOWNLOADING:
                    // DOWNLOAD_PROGRESSING is written first, and getDeltaFromServer replaces it
                    // with complete or failed.
                    setFumoState(FumoState.DOWNLOAD_PROGRESSING);
                    try {
                        // Reuses the descriptor cached by CONFIRM_DOWNLOAD, or fetches one when
                        // the flow was resumed through findStatus.
                        getDD();
                        getDeltaFromServer();
                    } catch (IllegalArgumentException e) {
                        DMLog.logException(e);
                        mTaskScheduler.onFinishDL(SessionStateObserver.SessionState.ABORTED, SessionStateObserver.SessionErrCode.ERROR_BAD_URL);
                    } catch (VdmException e) {
                        setFumoState(FumoState.DOWNLOAD_FAILED);
                        DMLog.logException(e);
                        // A bad descriptor is dropped so the next attempt fetches it again.
                        if (e.getErrorCode() == SessionStateObserver.SessionErrCode.ERROR_BAD_DD) mDD = null;
                        mTaskScheduler.onFinishDL(SessionStateObserver.SessionState.ABORTED, e.getErrorCode());
                    }
                    // After the download, the state should have moved past DOWNLOAD_PROGRESSING;
                    // if it has not, this is only logged.
                    try { if (mVdmFumo.getState() == FumoState.DOWNLOAD_PROGRESSING) {
                            DMLog.logD("FOTADLHandler", "warning: fumo state == DOWNLOAD_PROGRESSING");
                        }
                    } catch (VdmException e) {}
                    break;

                case CONFIRM_UPDATE:
                    // Recording UPDATE_READY_TO_UPDATE also makes later CONFIRM_DOWNLOAD messages
                    // be refused by the check above.
                    setFumoState(FumoState.UPDATE_READY_TO_UPDATE);
                    mDD = null;
                    onConfirmUpgrade();
                    break;

                case EXECUTE_UPDATE:
                    // UPDATE_PROGRESSING is written before the update runs, and onExecuteUpdate
                    // replaces it with the outcome.
                    setFumoState(FumoState.UPDATE_PROGRESSING);
                    onExecuteUpdate();
                    break;
            }
		}
    }
}
