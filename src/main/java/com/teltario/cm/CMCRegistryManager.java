/*
 * Stores the client's persistent settings and status in the private SharedPreferences file
 * dmc_stat, behind a single lazily created instance. The constructor seeds defaults for a few
 * absent keys. Each setter writes one key and commits synchronously, and each getter reads with
 * its own fallback. Enum values are kept as ordinals, and setPushTime with getPushTime keep a
 * 100-slot ring of timestamps. BootCompletedReceiver reads the lawmo state, tree version, unique
 * id and account keys here to decide its boot work.
 */
package com.teltario.cm;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltario.cm.CMClient.DMClientState;
import com.teltario.dmlib.vdm.lawmo.LawmoState;

public class CMCRegistryManager {
    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    private static CMCRegistryManager mInstance = null;
    private SharedPreferences mPref = null;

    /**
     * Sentinel returned by getRingVolume and getRingMode when nothing is stored, so callers can
     * tell a never-saved value from a saved one.
     */
    public static int NO_RING_VOLUME_PREFS = Integer.MIN_VALUE;

    private CMCRegistryManager(Context context) {
        mPref = context.getSharedPreferences("dmc_stat", Context.MODE_PRIVATE);
        initRegistry(mPref);
    }

    /**
     * Writes a default only where the key is absent, each with its own commit, so values already
     * saved survive every new instance.
     */
    private void initRegistry(SharedPreferences pref) {
        if (!pref.contains("pref_key_state")) {
            SharedPreferences.Editor edit = pref.edit();
            // Stores the ordinal, which getState maps back through DMClientState.values().
            edit.putInt("pref_key_state", DMClientState.IDLE.ordinal());
            edit.commit();
        }
        if (!pref.contains("pref_key_postpone_times")) {
            SharedPreferences.Editor edit = pref.edit();
            edit.putInt("pref_key_postpone_times", 0);
            edit.commit();
        }
        if (!pref.contains("pref_key_boolean_dl_resume")) {
            SharedPreferences.Editor edit = pref.edit();
            edit.putInt("pref_key_boolean_dl_resume", -1);
            edit.commit();
        }
        if (!pref.contains("pref_key_dl_total_size")) {
            SharedPreferences.Editor edit = pref.edit();
            edit.putInt("pref_key_dl_total_size", -1);
            edit.commit();
        }
        if (!pref.contains("pref_push_server_address")) {
            SharedPreferences.Editor edit = pref.edit();
            edit.putString("pref_push_server_address", "push-server.example");
            edit.commit();
        }
        if (!pref.contains("pref_push_server_port")) {
            SharedPreferences.Editor edit = pref.edit();
            // Seeded only when absent, like the address above.
            edit.putInt("pref_push_server_port", 9000);
            edit.commit();
        }
    }

    /**
     * Only the context from the first call opens the preferences; contexts passed later are
     * ignored.
     */
    public static CMCRegistryManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CMCRegistryManager(context);
        }
        return mInstance;
    }

    public void setKeyguardOn(boolean enable) {
        mPref.edit().putBoolean("pref_key_system_keyguard_on", enable).commit();
    }

    public boolean getKeyguardOn() {
        return mPref.getBoolean("pref_key_system_keyguard_on", true);
    }

    public DMClientState getState() {
        // The stored int indexes DMClientState.values(), defaulting to IDLE. Reordering the enum
        // constants changes what saved values mean, and an out-of-range stored int throws
        // ArrayIndexOutOfBoundsException.
        return DMClientState.values()[mPref.getInt("pref_key_state", CMClient.DMClientState.IDLE.ordinal())];
    }

    public void setState(DMClientState state) {
        mPref.edit().putInt("pref_key_state", state.ordinal()).commit();
    }

    public LawmoState getLawmoState() {
        // Uses the same ordinal scheme with Unlocked as the default; BootCompletedReceiver starts
        // CMService at boot when this reads Partially_Locked.
        return LawmoState.values()[mPref.getInt("pref_key_lawmo_state", LawmoState.Unlocked.ordinal())];
    }

    public void setLawmoState(LawmoState state) {
        mPref.edit().putInt("pref_key_lawmo_state", state.ordinal()).commit();
    }

    public int getPostponeNumber() {
        return mPref.getInt("pref_key_postpone_times", 0);
    }

    public void updatePostponeNumber() {
        // Increments by reading then writing, e.g. a stored 2 becomes 3; a missing key counts as 0
        // and becomes 1.
        mPref.edit().putInt("pref_key_postpone_times", getPostponeNumber() + 1).commit();
    }

    public void clearPostponeTimes() {
        mPref.edit().putInt("pref_key_postpone_times", 0).commit();
    }

    public void setNextPostTime(long nextTime) {
        mPref.edit().putLong("pref_key_next_postpone_time", nextTime).commit();
    }

    public void setDLResume(boolean DLResume) {
        mPref.edit().putBoolean("pref_key_boolean_dl_resume", DLResume).commit();
    }

    public boolean getDLResume() {
        boolean DLResume = false;
        // If the stored value can't be read as a boolean, getBoolean throws ClassCastException;
        // the catch turns that, and any other exception, into false.
        try {
            DLResume = mPref.getBoolean("pref_key_boolean_dl_resume", false);
        } catch (Exception e) {

        }
        return DLResume;
    }

    public void setDLTotalSize(int dLTotalSize) {
        mPref.edit().putInt("pref_key_dl_total_size", dLTotalSize).commit();
    }

    public int getDLTotalSize() {
        return mPref.getInt("pref_key_dl_total_size", -1);
    }

    public void setDLName(String dLName) {
        mPref.edit().putString("pref_key_dl_name", dLName).commit();
    }

    public String getDLName() {
        // Returns an empty string, not null, when no name was saved.
        return mPref.getString("pref_key_dl_name", "");
    }

    public void setDLDescription(String dLDescription) {
        mPref.edit().putString("pref_key_dl_description", dLDescription).commit();
    }

    public String getDLDescription() {
        return mPref.getString("pref_key_dl_description", "");
    }

    public void setPackagePriority(String priority) {
        mPref.edit().putString("pref_key_package_priority", priority).commit();
    }

    public String getPackagePriority() {
        return mPref.getString("pref_key_package_priority", "normal");
    }

    /**
     * Only ever writes false; once this is called, getFirstBoot returns false and nothing here
     * sets it back.
     */
    public void setFirstBoot() {
        mPref.edit().putBoolean("pref_key_first_boot", false).commit();
    }

    public boolean getFirstBoot() {
        return mPref.getBoolean("pref_key_first_boot", true);
    }

    public void setEstimatedInstallTime(int timeInSecs) {
        // Zero and negative times are ignored, leaving the earlier value in place.
        if (timeInSecs > 0) {
            mPref.edit().putInt("pref_key_install_time", timeInSecs).commit();
        }
    }

    public void setPostponeTime(int timeInMSecs) {
        mPref.edit().putInt("pref_key_postpone_time", timeInMSecs).commit();
    }

    public int getPostponeTime() {
        // Returns 30000 ms when nothing was saved.
        return mPref.getInt("pref_key_postpone_time", 30000);
    }

    public void setCurrentTree(int treeDepth) {
        mPref.edit().putInt("pref_key_current_tree", treeDepth).commit();
    }

    public int getCurrentTree() {
        // Returns -1 when a tree depth was never set.
        return mPref.getInt("pref_key_current_tree", -1);
    }

    public void setBatteryNotEnoughFlag(boolean batteryNotEnough) {
        mPref.edit().putBoolean("pref_key_battery_not_enough", batteryNotEnough).commit();
    }

    public boolean getBatteryNotEnoughFlag() {
        return mPref.getBoolean("pref_key_battery_not_enough", false);
    }

    public void setStartDMDLSession(boolean bStart) {
        mPref.edit().putBoolean("pref_key_started_dm_session", bStart).commit();
    }

    public boolean getStartDMDLSession() {
        return mPref.getBoolean("pref_key_started_dm_session", false);
    }

    public void setHasUpdateFile(boolean bHas) {
        mPref.edit().putBoolean("pref_key_un_update_file", bHas).commit();
    }

    public void setDMErrorHasShown(boolean isShow) {
        mPref.edit().putBoolean("pref_key_dm_upgrade_error_has_show", isShow).commit();
    }

    public boolean getUpgradeErrorHasShown() {
        return mPref.getBoolean("pref_key_dm_upgrade_error_has_show", false);
    }

    public void setUpgradeFromDM(boolean isUpgradeFromDM) {
        mPref.edit().putBoolean("pref_key_upgrade_from_dm", isUpgradeFromDM).commit();
    }

    public void setRetryCount(int retryCount) {
        mPref.edit().putInt("pref_key_retry_count", retryCount).commit();
    }

    public int getRetryCount() {
        return mPref.getInt("pref_key_retry_count", 0);
    }

    public boolean getBootCompletedDelay() {
        return mPref.getBoolean("pref_boot_completed_delay", true);
    }

    public void setBootCompletedDelay(boolean isBootCompletedDelay) {
        mPref.edit().putBoolean("pref_boot_completed_delay", isBootCompletedDelay).commit();
    }

    public String getC2DMRegId() {
        // Returns an empty string when absent; BootCompletedReceiver passes this value unchanged
        // to sendRegIdToServer.
        return mPref.getString("pref_key_c2dm_register_id", "");
    }

    public void setC2DMRegId(String c2dmRegisterId) {
        mPref.edit().putString("pref_key_c2dm_register_id", c2dmRegisterId)
                .commit();
    }

    public int getC2dmRegisterRetryCount() {
        return mPref.getInt("pref_key_c2dm_retry_regsiter_count", 0);
    }

    public void setC2dmRegisterRetryCount(int retryCount) {
        mPref.edit().putInt("pref_key_c2dm_retry_regsiter_count", retryCount).commit();
    }

    public int getC2dmSendRegIdRetryCount() {
        return mPref.getInt("pref_key_c2dm_send_reg_id_retry_count", 0);
    }

    public void setC2dmSendRegIdRetryCount(int retryCount) {
        mPref.edit().putInt("pref_key_c2dm_send_reg_id_retry_count", retryCount).commit();
    }

    public boolean getIsReadyToRcvMsg() {
        // Defaults to true, so a fresh install counts as ready.
        return mPref.getBoolean("pref_key_c2dm_is_ready_to_receive_msg", true);
    }

    public void setIsReadyToRcvMsg(boolean isReady) {
        mPref.edit().putBoolean("pref_key_c2dm_is_ready_to_receive_msg", isReady).commit();
    }

    public void setUniqueId(String id) {
        mPref.edit().putString("pref_device_unique_id", id).commit();
    }

    public String getUniqueId() {
        // Returns null when absent; BootCompletedReceiver's wifi-only check tests for null.
        return mPref.getString("pref_device_unique_id", null);
    }

    public boolean isDMDebugable() {
        return mPref.getBoolean("pref_dm_debug", false);
    }

    public void setDMDebugable(boolean isDMDebugable) {
        mPref.edit().putBoolean("pref_dm_debug", isDMDebugable).commit();
    }

    public void setSendingAsusAccount(String account) {
        mPref.edit().putString("pref_vibe_account_sending", account).commit();
    }

    public String getSendingAsusAccount() {
        // Forms a pending-send pair with getAsusAccount: BootCompletedReceiver resends when this
        // is set and getAsusAccount is null.
        return mPref.getString("pref_vibe_account_sending", null);
    }

    public void setAsusRetryCount(int retrycount) {
        mPref.edit().putInt("pref_vibe_retrycount", retrycount).commit();
    }

    public int getAsusRetryCount() {
        return mPref.getInt("pref_vibe_retrycount", 0);
    }

    public void setAsusAccount(String account) {
        mPref.edit().putString("pref_vibe_account", account).commit();
    }

    public String getAsusAccount() {
        return mPref.getString("pref_vibe_account", null);
    }

    /**
     * Writes pref_google_account, while setGoogleAccount writes the separate
     * pref_saved_google_account key. BootCompletedReceiver treats a set sending value with no
     * saved value as a send still to do.
     */
    public void setSendingGoogleAccount(String account) {
        mPref.edit().putString("pref_google_account", account).commit();
    }

    public String getSendingGoogleAccount() {
        return mPref.getString("pref_google_account", null);
    }

    public void setGoogleAccount(String account) {
        mPref.edit().putString("pref_saved_google_account", account).commit();
    }

    public String getGoogleAccount() {
        return mPref.getString("pref_saved_google_account", null);
    }

    public void setRingStatus(int status) {
        mPref.edit().putInt("pref_ring_status", status).commit();
    }

    public int getRingStatus() {
        return mPref.getInt("pref_ring_status", 0);
    }

    public void setRingVolume(int volume) {
        mPref.edit().putInt("pref_ring_volume", volume).commit();
    }

    public int getRingVolume() {
        // Returns NO_RING_VOLUME_PREFS when unset; getRingMode shares the same sentinel.
        return mPref.getInt("pref_ring_volume", NO_RING_VOLUME_PREFS);
    }

    public void setRingMode(int mode) {
        mPref.edit().putInt("pref_ring_mode", mode).commit();
    }

    public int getRingMode() {
        return mPref.getInt("pref_ring_mode", NO_RING_VOLUME_PREFS);
    }

    public void setUnlockResult(int resultCode) {
        mPref.edit().putInt("pref_key_unlock_result_code", resultCode).commit();
    }

    public void clearUnlockResult() {
        // Writes -1, the same value getUnlockResult returns when nothing was saved, so a cleared
        // result and a never-set one read alike.
        mPref.edit().putInt("pref_key_unlock_result_code", -1).commit();
    }

    public int getUnlockResult() {
        return mPref.getInt("pref_key_unlock_result_code", -1);
    }

    /**
     * Returns all 100 slots in index order, not time order; unwritten slots read 0.
     */
    public long[] getPushTime() {
        int limit = 100;
        long[] ret = new long[limit];
        for (int i = 0; i<limit; i++){
            ret[i] = mPref.getLong("pref_push_time_" + i, 0L);
        }
        return ret;
    }

    /**
     * Writes ts into the slot after the newest one, wrapping after slot 99, so the ring keeps the
     * latest 100 timestamps as long as each ts is larger than the last.
     */
    public void setPushTime(long ts) {
        int limit = 100;
        // Starting at 1 keeps an unwritten slot (0) from counting as the newest.
        long max = 1; // ts will be at least 10 digit.
        int max_idx = -1;
        /**
         * find the oldest record.
         * 1466726464=0, 1466726465=1 ...
         */
        for (int i = 0; i<limit; i++){
            long curr = mPref.getLong("pref_push_time_" + i, 0L);
            // The scan follows the increasing run from slot 0 and stops at the first value that is
            // not larger. Empty ring: slot 0 is 0, max_idx stays -1, and ts goes to slot 0. Slots
            // 0-2 filled: max_idx is 2 and ts goes to slot 3. All 100 filled in order: max_idx is
            // 99, and (99+1)%100 puts ts in slot 0. On the next call slot 0 exceeds slot 1, so the
            // scan stops with max_idx 0 and writes slot 1.
            if (max < curr) {
                max = curr;
                max_idx = i;
            } else {
                break;
            }
        }

        /**
         * record the ts into next (oldest) index
         */
        mPref.edit().putLong("pref_push_time_" + ((max_idx+1)%limit), ts).commit();
    }

    public int getTreeVersion() {
        // Defaults to 0, which differs from the 4 that BootCompletedReceiver checks, so a device
        // that never stored a version starts CMService at boot.
        return mPref.getInt("pref_dm_tree_version", 0);
    }

    public void setTreeVersion(int version) {
        mPref.edit().putInt("pref_dm_tree_version", version).commit();
    }

    public void setCachedGoogleAccount(String account) {
        mPref.edit().putString("pref_google_account_cache", account)
                .commit();
    }

    public String getCachedGoogleAccount() {
        // Returns null until BootCompletedReceiver caches the first Google account name.
        return mPref.getString("pref_google_account_cache", null);
    }

    public void setCachedAsusAccount(String asusID) {
        mPref.edit().putString("pref_vibe_account_cache", asusID)
                .commit();
    }

    public String getCachedAsusAccount() {
        return mPref.getString("pref_vibe_account_cache", null);
    }

    public void setSimSecureIMSI(String simSecIMSI) {
        mPref.edit().putString("pref_sim_secure_imsi", simSecIMSI).commit();
    }

    public String getSimSecureIMSI() {
        // The sim-secure strings default to empty strings, not null.
        return mPref.getString("pref_sim_secure_imsi", "");
    }

    public void setSimSecureRecentIMSI(String simSecRecIMSI) {
        mPref.edit().putString("pref_sim_secure_recent_imsi", simSecRecIMSI)
                .commit();
    }

    public String getSimSecureRecentIMSI() {
        return mPref.getString("pref_sim_secure_recent_imsi", "");
    }

    public void setSimSecureTarget(String simSecTarget) {
        mPref.edit().putString("pref_sim_secure_target", simSecTarget).commit();
    }

    public String getSimSecureTarget() {
        return mPref.getString("pref_sim_secure_target", "");
    }

    public void setSimSecureMsg(String simSecMsg) {
        mPref.edit().putString("pref_sim_secure_msg", simSecMsg).commit();
    }

    public String getSimSecureMsg() {
        return mPref.getString("pref_sim_secure_msg", "");
    }

    public void setSimSecureSimHost(String SimSecSimHost) {
        mPref.edit().putString("pref_sim_secure_simhost", SimSecSimHost)
                .commit();
    }

    public String getSimSecureSimHost() {
        return mPref.getString("pref_sim_secure_simhost", "");
    }

    public void setParentControlStart(int isPCStart) {
        mPref.edit().putInt("pref_parent_control_start_service", isPCStart)
        .commit();
    }

    public int getParentControlStart() {
        // Kept as an int, defaulting to 0.
        return mPref.getInt("pref_parent_control_start_service", 0);
    }
}
