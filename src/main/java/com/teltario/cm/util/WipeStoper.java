package com.teltario.cm.util;

import android.os.SystemProperties;
import android.os.UserHandle;

/**
 * A factory reset is blocked while the system property keyPrefix + user id reads true; the
 * parent-lock app sets it with the prefix "key_wipe_stop_parent_lock_".
 */
public class WipeStoper {

    public static void doBlockMasterClear(boolean block, String keyPrefix) {
        String key = keyPrefix + UserHandle.myUserId();
        CMLog.logD("WipeStoper", key + "=" + block);
        SystemProperties.set(key, String.valueOf(block));
    }
}
