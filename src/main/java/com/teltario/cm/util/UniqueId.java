package com.teltario.cm.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.teltario.cm.CMCRegistryManager;

/**
 * The device id: the phone's device id (IMEI), or on a wifi-only device the Wi-Fi MAC address.
 * Once read it is kept in CMCRegistryManager, so it stays known while the radio or Wi-Fi is off.
 */
public class UniqueId {
    private static UniqueId mInstance = null;
    private Context mContext;

    /**
     * The one instance works with the context of the latest call.
     */
    public static synchronized UniqueId getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new UniqueId();
        }
        mInstance.mContext = context;
        return mInstance;
    }

    /**
     * Returns null while no id can be had; an empty id or "0" counts as none.
     */
    public String getId() {
        CMCRegistryManager regMgr = CMCRegistryManager.getInstance(mContext);
        String id = regMgr.getUniqueId();
        if (id == null) {
            if (SystemProperties.get("ro.carrier").equalsIgnoreCase("wifi-only")) {
                WifiInfo info = ((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                id = (info != null) ? info.getMacAddress() : null;
            } else {
                id = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            }
            if (TextUtils.isEmpty(id) || "0".equals(id)) {
                return null;
            }
            regMgr.setUniqueId(id);
        }
        return id;
    }

    public boolean isReadyToUse() {
        return getId() != null;
    }
}
