/*
 * Handles writes to a node that saves one SIM-secure setting, chosen by handleType: 0 target, 1
 * message, 2 SIM host. Reads return 0 bytes. After each completed value it also stores the current
 * subscriber ID from TelephonyManager.
 */
package com.teltario.cm.handler;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.teltario.cm.CMCRegistryManager;
import com.teltario.cm.util.CMLog;
import com.teltario.dmlib.vdm.NodeIoHandler;
import com.teltario.dmlib.vdm.VdmException;

import java.io.ByteArrayOutputStream;

public class SimSecureHandler implements NodeIoHandler {
    private CMCRegistryManager mRegMgr;

    /**
     * Only 0, 1 and 2 select a setting, and any other value saves nothing but the subscriber ID.
     */
    private int mHandleType = -1;
    private ByteArrayOutputStream mBaOut;

    public SimSecureHandler(Context context, int handleType) {
        mRegMgr = CMCRegistryManager.getInstance(context);
        mHandleType = handleType;
    }

    @Override
    public int read(int offset, byte[] data) throws VdmException {
        return 0;
    }

    @Override
    public void write(int offset, byte[] data, int totalSize)
            throws VdmException {
        // A value in chunks is collected from the one at offset 0 and saved once the chunks reach
        // totalSize bytes.
        ByteArrayOutputStream baOut= offset == 0 ? (mBaOut = new ByteArrayOutputStream()) : mBaOut;
        baOut.write(data, 0, data.length);
        if (offset + data.length < totalSize) {
            return;
        }

        // Decoded with the platform default charset.
        String simSecure = baOut.toString();
        switch (mHandleType)
        {
            case 0:
                mRegMgr.setSimSecureTarget(simSecure);
                CMLog.logD(this, " write(): save Target ,", true);
                break;
            case 1:
                mRegMgr.setSimSecureMsg(simSecure);
                CMLog.logD(this, " write(): save Msg ,", true);
                break;
            case 2:
                mRegMgr.setSimSecureSimHost(simSecure);
                CMLog.logD(this, " write(): save SimHost ,", true);
                break;
            default:
                break;
        }

        // This runs for every completed write, including one whose type matched no case.
        mRegMgr.setSimSecureIMSI(TelephonyManager.getDefault().getSubscriberId());
        CMLog.logD(this, " write(): save IMSI ,", true);
    }

}
