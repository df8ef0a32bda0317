/*
 * Backs a device-management node for one push-server setting, the address or the port, chosen at
 * construction and kept in PushRegistryManager as text. read serves the current value from a byte
 * offset. write takes a value either whole in one call or in chunks collected in mBaOut until
 * offset plus chunk length reaches the total size, and then setValue stores it. Chunked writes
 * must begin at offset 0 and arrive in order.
 */
package com.teltario.cm.handler;

import android.content.Context;

import com.teltario.cm.push.PushRegistryManager;
import com.teltario.cm.util.CMLog;
import com.teltario.dmlib.vdm.NodeIoHandler;
import com.teltario.dmlib.vdm.VdmException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PushHandler implements NodeIoHandler {
    private Context mContext;
    private HandleType mType;
    /**
     * Carries the partial value across chunked write calls.
     */
    private ByteArrayOutputStream mBaOut;

    public enum HandleType {
        ADDRESS,
        PORT;
    }

    public PushHandler(Context context, HandleType type) {
        mContext = context;
        mType = type;
    }

    /**
     * Copies the value from its byte at offset on, as default-charset text, into data. Returns the
     * number of bytes copied, or -1 when data is null or no value is left after offset.
     */
    @Override
    public int read(int offset, byte[] data) throws VdmException {
        int readNum = -1;
        byte[] bytes = null;

        if (data == null) {
            CMLog.logD(this, "***** data is NULL *****");
        } else {
            // The value is fetched again on each call, and a port becomes decimal text, e.g. 8080
            // as "8080", so offset 2 serves "80".
            switch (mType) {
                case ADDRESS: {
                    String address = PushRegistryManager.getPushServerAddress(mContext);
                    CMLog.logD(this, "read() -> address == " + address);
                    bytes = address.getBytes();
                } break;
                case PORT: {
                    int port = PushRegistryManager.getPushServerPort(mContext);
                    CMLog.logD(this, "read() -> port == " + port);
                    bytes = String.valueOf(port).getBytes();
                } break;
                default: break;
            }

            ByteArrayInputStream baIn = null;
            try {
                baIn = new ByteArrayInputStream(bytes, offset, bytes.length - offset);
                // Copies at most data.length bytes, and the caller advances offset by the returned
                // count for its next call.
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
                setValue(baOut.toString());
                baOut.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else {
            CMLog.logD(this, "write(): pData.length != pTotalSize", true);

            // Offset 0 starts a new buffer and drops anything left from an unfinished transfer.
            if (pOffset == 0) {
                mBaOut = new ByteArrayOutputStream();
            }
            mBaOut.write(pData, 0, pData.length);

            CMLog.logD(this, "pOffset: " + pOffset + ", pData.length: "
                    + pData.length + ", pTotalSize: " + pTotalSize);

            // Example: a total of 10 sent as 6 and 4 bytes, where the second call has 6 + 4 = 10,
            // so the value is stored.
            if(pData.length+pOffset == pTotalSize) {
                try {
                    setValue(mBaOut.toString());
                    mBaOut.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * The text is decoded with the default charset, and a port that is not numeric makes
     * Integer.parseInt throw NumberFormatException out of write.
     */
    private void setValue(String value) {
        switch (mType) {
            case ADDRESS:
                PushRegistryManager.setPushServerAddress(mContext, value);
                break;
            case PORT:
                PushRegistryManager.setPushServerPort(mContext, Integer.parseInt(value));
                break;
            default: break;
        }
    }
}
