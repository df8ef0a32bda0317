/*
 * Backs a device-management node for ring status, read from and stored in CMCRegistryManager as a
 * decimal code. A written code of 0 or 10 is stored, and CMService is told to stop or start
 * ringing. Any other number changes nothing. write takes a value whole or in ordered chunks
 * collected in mBaOut, starting at offset 0, and acts once the chunks reach the total size.
 */
package com.teltario.cm.handler;

import com.teltario.cm.CMCRegistryManager;
import com.teltario.cm.CMService;
import com.teltario.cm.util.CMLog;
import com.teltario.dmlib.vdm.NodeIoHandler;
import com.teltario.dmlib.vdm.VdmException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class RingHandler implements NodeIoHandler {
    /**
     * Each constant carries the code that is exchanged with the server and the registry.
     */
    enum RingStatus {
        Stop(0),
        Ringing(10);

        int mCode;

        RingStatus(int code) {
            mCode = code;
        }

        /**
         * A linear search over the constants that returns null for a code none of them has.
         */
        public static RingStatus getStatus(int ringStatus) {
            RingStatus ret = null;
            for (RingStatus s : RingStatus.values()) {
                if (s.mCode == ringStatus) {
                    ret = s;
                    break;
                }
            }
            return ret;
        }
    }

    /**
     * Carries a partial value across chunked write calls.
     */
    private ByteArrayOutputStream mBaOut;
    private CMCRegistryManager mRegMgr;
    private CMService mService;

    public RingHandler(CMService context) {
        mRegMgr = CMCRegistryManager.getInstance(context);
        mService = context;
    }

    @Override
    public int read(int offset, byte[] data) throws VdmException {
        int readNum = -1;

        if (data == null) {
            CMLog.logD(this, "***** data is NULL *****");
        } else {
            // The stored code is served as text, e.g. 10 as "10", and from offset 1 only "0" is
            // served.
            int ringstatus = mRegMgr.getRingStatus();
            CMLog.logD(this, "read() -> ringstatus == " + ringstatus);
            byte[] bytes = String.valueOf(ringstatus).getBytes();

            ByteArrayInputStream baIn = null;
            try {
                baIn = new ByteArrayInputStream(bytes, offset, bytes.length - offset);
                readNum = baIn.read(data, 0, data.length);
            } finally {
                if (baIn != null) {
                    try {
                        baIn.close();
                        baIn = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return readNum;
    }

    @Override
    public void write(int pOffset, byte[] pData, int pTotalSize)
            throws VdmException {
        // A chunk as long as the total size is the entire value.
        if (pData.length == pTotalSize) {
            CMLog.logD(this, "write(): pData.length == pTotalSize", true);

            ByteArrayOutputStream baOut = new ByteArrayOutputStream();
            baOut.write(pData, pOffset, pData.length);
            try {
                setRingStatus(baOut);
                baOut.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else {
            CMLog.logD(this, "write(): pData.length != pTotalSize", true);

            // Offset 0 starts a new buffer and drops any earlier partial data.
            if (pOffset == 0) {
                mBaOut = new ByteArrayOutputStream();
            }
            mBaOut.write(pData, 0, pData.length);

            CMLog.logD(this, "pOffset: " + pOffset + ", pData.length: "
                    + pData.length + ", pTotalSize: " + pTotalSize);

            // Example: a total of 2 sent as 1 and 1 bytes, where the second call has offset 1 + 1
            // = 2, so the status is applied.
            if (pData.length + pOffset == pTotalSize) {
                try {
                    setRingStatus(mBaOut);
                    mBaOut.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Example: "10" maps to Ringing, so the registry stores 10 and ringStatus(true) is called. "5"
     * maps to nothing, and the stored status is left alone. Text that is not a number throws
     * NumberFormatException out of write.
     */
    private void setRingStatus(ByteArrayOutputStream baOut) {
        int ringStatus = Integer.parseInt(baOut.toString());
        CMLog.logD(this, "setRingStatus: ringStatus == " + ringStatus);
        RingStatus status = RingStatus.getStatus(ringStatus);
        // Unknown codes are ignored
        if (status == null) {
            return;
        }
        switch (status) {
            case Stop: {
                mRegMgr.setRingStatus(ringStatus);
                mService.ringStatus(false);
            } break;
            case Ringing: {
                mRegMgr.setRingStatus(ringStatus);
                mService.ringStatus(true);
            } break;
            default: break;
        }
    }
}
