/*
 * Implements the firmware-update callbacks for a device management session: confirmDownload,
 * confirmUpdate and executeUpdate. confirmDownload checks free space, saves the download
 * descriptor to the service and the registry, and then asks the showConfirmDownload hook whether
 * to go on without a user dialog. confirmUpdate checks that the package file exists, records it in
 * the registry, clears the download progress state and asks the showConfirmUpdate hook.
 * executeUpdate shows a progress dialog on its own thread, resets the registry state, runs the
 * update through the service and reports the result. Subclasses override the two hooks, and
 * getFumoHandler picks the subclass by its configured name.
 */
package com.teltario.cm.fumoHandler;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.teltario.cm.CMCRegistryManager;
import com.teltario.cm.CMClient;
import com.teltario.cm.CMConfig;
import com.teltario.cm.CMNotification;
import com.teltario.cm.CMService;
import com.teltario.cm.R;
import com.teltario.cm.RBDownloadDescriptor;
import com.teltario.cm.fota.UnPack;
import com.teltario.cm.util.CMLog;
import com.teltario.cm.util.CMUtils;
import com.teltario.dmlib.vdm.DownloadDescriptor;
import com.teltario.dmlib.vdm.VdmException;
import com.teltario.dmlib.vdm.fumo.FumoHandler;
import com.teltario.dmlib.vdm.fumo.VdmFumo;
import com.teltario.dmlib.vdm.fumo.VdmFumoUpdateResult;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.concurrent.atomic.AtomicBoolean;

public class DefaultFumoHandler implements FumoHandler {

	protected CMService					mService	= null;
	protected CMCRegistryManager		mRegMgr		= null;

	protected RBDownloadDescriptor		mDownDescriptor = null;

	/**
	 * Download size in bytes, or -1 when no download is pending; confirmDownload sets it from the
	 * descriptor and confirmUpdate resets it to -1.
	 */
	protected int						mDLTotalSize = -1;
	/**
	 * Only the exact value "critical" takes the no-dialog path in the hooks; any other value,
	 * including null, takes the dialog path.
	 */
	protected String					mPackagePriority = null;
	protected int 						mEstimatedInstallTime;

	/**
	 * Volatile because the dialog thread assigns it while the thread running executeUpdate reads
	 * it to cancel the dialog.
	 */
	public volatile ProgressDialog 		mPowerOffProgressDialog;

	public DefaultFumoHandler(CMService pService) {
		mService	= pService;
		mRegMgr		= CMCRegistryManager.getInstance(mService);
	}

	// return true if no need display dialog
	protected boolean showConfirmDownload() {
		// True tells the caller it may go on at once; false means the answer comes later from the
		// user.
		boolean bResult = true;

		CMLog.logD(getClass().getSimpleName(), "check priority");

		CMUtils.waitforCall();

		// The literal is compared first, so a null priority simply counts as not critical.
		if("critical".equals(mPackagePriority)) {
			CMLog.logD(getClass().getSimpleName(), "critical update package");
			Toast.makeText(mService, R.string.start_to_download, Toast.LENGTH_LONG).show();
		} else {
			CMLog.logD(getClass().getSimpleName(), "NOT critical update package");
			
			mService.prepareDLNotification(true);
			
			mRegMgr.setState(CMClient.DMClientState.CONFIRM_DOWNLOAD_DIALOG);	// For resuming dialog

			// False makes the caller wait for the user's answer.
			bResult = false;
		}

		return bResult;
	}

	@Override
	public boolean confirmDownload(DownloadDescriptor pDownDescriptor, VdmFumo pVdmFumo) {
		boolean bResult = false;
		CMLog.logD(getClass().getSimpleName(), "===== confirmDownload() of DMService.. =====");

		// Space is checked twice: a first failure deletes unpacked updates and clears the cache
		// before checking again, and a second failure cancels the session with
		// OUT_OF_MEMORY_FOR_DOWNLOAD and returns false.
		if(!CMUtils.isEnoughDiskSpaceToDownload(pDownDescriptor.size)){
			CMLog.logW(this, "no space for download try to delete update file");
			UnPack.deleteUpdates();
			CMUtils.clearCache();

			if(!CMUtils.isEnoughDiskSpaceToDownload(pDownDescriptor.size)){
				CMLog.logE(this, "no space for download abort.");
				mService.doCancelDMSession(VdmFumoUpdateResult.ResultCode.OUT_OF_MEMORY_FOR_DOWNLOAD);
				CMLog.logE(this, "arg1.triggerReportSession(VdmFumoUpdateResult.ResultCode.OUT_OF_MEMORY_FOR_DOWNLOAD);");
				return bResult;
			}
		}

		// Save download descriptor
		CMLog.logD(getClass().getSimpleName(), "save state");
		mDownDescriptor = new RBDownloadDescriptor(pDownDescriptor.size, pDownDescriptor.field);
		mService.setDLDescriptor(mDownDescriptor);

		mDLTotalSize = (int) pDownDescriptor.size;
		// Priority and estimated install time come from the descriptor's fields, not from the
		// caller.
		mPackagePriority = mDownDescriptor.getPriority();
		mEstimatedInstallTime = mDownDescriptor.getEstimatedInstallTime();

		// Must follow the assignments above, because saveDescriptorToReg writes these fields as
		// they stand.
		saveDescriptorToReg();

		bResult = showConfirmDownload();

		return bResult;
	}

	// return true if no need display dialog
	protected boolean showConfirmUpdate() {
		boolean bResult = true;
		if("critical".equals(mPackagePriority)) {
			CMLog.logD(this, "confirmUpdate critical update package");
			Toast.makeText(mService, R.string.start_to_upgrade, Toast.LENGTH_LONG).show();
		}else {
			CMLog.logD(this, "confirmUpdate not critical update package");
			CMNotification.createNotification(mService, true);

			mRegMgr.setState(CMClient.DMClientState.CONFIRM_UPDATE_DIALOG);	// For resuming dialog
			
			bResult = false;
		}
		
		return bResult;
	}

	@Override
	public boolean confirmUpdate(VdmFumo pVdmFumo) {
		boolean bResult = false;
		CMLog.logD(this, "===== confirmUpdate =====");

		try {
			// A null or empty path, or a name with no file in the service's private files
			// directory, returns false before any registry change.
			if (TextUtils.isEmpty(pVdmFumo.getUpdatePkgPath())) {
				CMLog.logE(this, "arg0.getUpdatePkgPath() = " + pVdmFumo.getUpdatePkgPath());
				return bResult;
			} else {
				File f = mService.getFileStreamPath(pVdmFumo.getUpdatePkgPath());
				if(!f.exists()) {
					CMLog.logE(this, "update file not exist");
					return bResult;
				}
			}
		} catch (VdmException e) {
			// A VdmException skips the file checks, and the method goes on to mark the update file
			// as present.
			CMLog.logE(this, "confirmUpdate() catched exception = " + e.getMessage());
			e.printStackTrace();
		}

		mRegMgr.setHasUpdateFile(true);

		// The download is finished at this point, so resuming is switched off and the stored size
		// goes back to -1.
		setDLResume(false);
		mDLTotalSize = -1;
		mRegMgr.setDLTotalSize(mDLTotalSize);

		mService.cancelProgressNotification(); // cancel downloading notification

		bResult = showConfirmUpdate();

		return bResult;
	}

	@Override
	public VdmFumoUpdateResult executeUpdate(String pData, VdmFumo pVdmFumo) {
		// The progress dialog is built on a thread with its own Looper, so the update below runs
		// without waiting for it. The thread stays in Looper.loop() to keep the dialog's messages
		// handled. An update that fails before the dialog shows has it cancelled here once shown.
		final AtomicBoolean failed = new AtomicBoolean();
		new Thread() {
			@Override
			public void run()
			{
				Looper.prepare();

				mPowerOffProgressDialog = new ProgressDialog(mService);
				mPowerOffProgressDialog.setTitle(mService.getText(R.string.dlg_title_checking));
				mPowerOffProgressDialog.setMessage(mService.getText(R.string.dlg_msg_checking));
				mPowerOffProgressDialog.setIndeterminate(true);
				mPowerOffProgressDialog.setCancelable(false);
				mPowerOffProgressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);

				if(!mService.getResources().getBoolean(17891343)) {
					mPowerOffProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
				}

				mPowerOffProgressDialog.show();
				if(failed.get()) {
					mPowerOffProgressDialog.cancel();
				}

				Looper l = Looper.myLooper();
				Looper.loop();
				l.quit();
			}
		}.start();

		// The registry is reset before the update starts, so it no longer points at a pending
		// dialog or update file.
		mRegMgr.setState(CMClient.DMClientState.IDLE);
		mRegMgr.clearPostponeTimes();
		mRegMgr.setHasUpdateFile(false);

		mService.cancelProgressNotification();
		CMLog.logD(getClass().getSimpleName(), "===== executeUpdate ===== " + pData);

		// Stays CLIENT_ERROR when the package path throws, which skips update_Process and leads
		// into the failure alert with bSyncUpdate true.
		VdmFumoUpdateResult.ResultCode ret = VdmFumoUpdateResult.ResultCode.CLIENT_ERROR;
		String updatePath = null;
		boolean bUpdate = true;
		boolean bSyncUpdate = false;

		try {
			File f = mService.getFileStreamPath(pVdmFumo.getUpdatePkgPath());
			updatePath = f.getPath();
		} catch (VdmException e) {
			bUpdate = false;
		}

		if (bUpdate) {
			CMUtils.waitforCall();
			ret = mService.update_Process(updatePath);
		}

		// update_Process may return null, which is logged as "NULL"; it shows no alert below but
		// still counts as failed.
		CMLog.logD(this, "update result: " + (ret == null ? "NULL" : ret.name()));

		// update error
		if (ret == VdmFumoUpdateResult.ResultCode.CLIENT_ERROR || ret == VdmFumoUpdateResult.ResultCode.FW_UP_CORRUPT) {
			CMLog.logD(this, "CLIENT_ERROR || FW_UP_CORRUPT");
			mService.showFirmwareUpdateFailAlertDialog();

			// Only CLIENT_ERROR and FW_UP_CORRUPT set the sync flag in the returned result.
			bSyncUpdate = true;
		}
		
		// Any code other than SUCCESSFUL, null included, marks the run as failed; for example
		// FW_UP_CORRUPT sets failed to true and cancels the dialog if it is showing.
		failed.set(ret != VdmFumoUpdateResult.ResultCode.SUCCESSFUL);
		if(failed.get() && mPowerOffProgressDialog != null){
			mPowerOffProgressDialog.cancel();
		}
		return new VdmFumoUpdateResult(ret, bSyncUpdate);
	}

	public void saveDescriptorToReg() {
		mRegMgr.setDLTotalSize(mDLTotalSize);
		mRegMgr.setPackagePriority(mPackagePriority);
		// Zero or a negative value leaves the stored install time unchanged.
		if(mEstimatedInstallTime > 0) {
			CMLog.logE(this, "=================  3. mEstimatedInstallTime = "+ mEstimatedInstallTime);
			mRegMgr.setEstimatedInstallTime(mEstimatedInstallTime);
		}
	}

	/**
	 * Reloads the value that saveDescriptorToReg stored, so the hooks see the saved state again.
	 */
	public void readDLTotalSizefromReg() {
		mDLTotalSize = mRegMgr.getDLTotalSize();
	}
	
	public void readPackagePriorityfromReg() {
		mPackagePriority = mRegMgr.getPackagePriority();
	}
	
	public int getDLTotalSize () {
		return mDLTotalSize;
	}
	
	public void setDLResume(boolean resume) {
		mRegMgr.setDLResume(resume);
	}
	
	public boolean getDLResume() {
		return mRegMgr.getDLResume();
	}

	/**
	 * Builds the handler named by CMConfig inside this package, so the name "TmoFumoHandler" loads
	 * TmoFumoHandler. The class needs a public constructor taking a CMService, and the context
	 * passed in must be one. Any failure, such as an unknown name, a wrong argument type or a
	 * failed cast, is rethrown as a VdmException carrying the original message.
	 */
	public static DefaultFumoHandler getFumoHandler(Context context) throws VdmException {
		try {
			Class<?> fumoHandlerClass;

			fumoHandlerClass = Class.forName("com.teltario.cm.fumoHandler." + CMConfig.getFumoHandlerName());

			Constructor<?> handlerConstructor = fumoHandlerClass.getConstructor(new Class<?>[] { CMService.class });

			return (DefaultFumoHandler) handlerConstructor.newInstance(new Object[] { context });
		} catch (Exception e) {
			e.printStackTrace();
			throw new VdmException(e.getMessage());
		}
	}
}
