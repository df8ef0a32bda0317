/*
 * Application callbacks that approve a firmware download or update and run the update package,
 * returning its result.
 */
package com.teltario.dmlib.vdm.fumo;

import com.teltario.dmlib.vdm.DownloadDescriptor;

public interface FumoHandler {

	public boolean confirmDownload(DownloadDescriptor dlDesc, VdmFumo fumo);

	public boolean confirmUpdate(VdmFumo fumo);

	public VdmFumoUpdateResult executeUpdate(String packageFullPath, VdmFumo fumo);

}
