/*
 * Supplies the download-package file name, always the fixed name dlpkgfile, regardless of the
 * requested size or the stored context.
 */
package com.teltario.cm;

import android.content.Context;

import com.teltario.cm.util.CMLog;
import com.teltario.dmlib.vdm.PLDlPkg;

public class CMDlPkg implements PLDlPkg {

    private Context mContext;

    public CMDlPkg (Context pContext) {
        mContext = pContext;
    }

    @Override
    public String getFilename(String pFileSize) {
        CMLog.logD(getClass().getSimpleName(), "getFilename() of DMDlPkg");
        return new String("dlpkgfile");
    }

}
