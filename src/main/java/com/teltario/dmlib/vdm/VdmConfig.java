/*
 * Supplies DM client settings from one lazily created shared object that getInstance builds on its
 * first call, so every caller reads the same values. The defaults are a fixed user agent name,
 * three network retries, 60-second connect and socket timeouts, a 3000 maximum message size, a
 * 100000-byte maximum object size and utf-8. The maximum message size and the WBXML encoding flag
 * can be changed afterwards.
 */
package com.teltario.dmlib.vdm;

public class VdmConfig {

	private String mUserAgentName;
	private int maxNetRetryCount;
	private int mConTimeoutMillis;
	private int mSoTimeoutMillis;
	private int mMaxMsgSize;
	private int mMaxObjSize;
	private String mCharset;
	/**
	 * The constructor does not set this, so it stays false until setEncodeWBXMLMsg is called.
	 */
	private boolean isEncodeWBXMLMsg;

	private static VdmConfig mInst;
	/**
	 * Non-static, so each instance belongs to a VdmConfig; the field initializers are its
	 * defaults.
	 */
	public class DmAccConfiguration {
		public DmVersion activeAccountDMVersion = DmVersion.DM_1_2;
		public String dm12root = "./DMAcc";
		public boolean isExclusive = false;
		public boolean updateInactiveDMAccount = false;
	}
	public enum NotifVerificationMode {
		DISABLED,
		REVERIFY,
		RESET_NONCE,
		STRICT
	}

	public enum DmVersion {
		INVALID,
		DM_1_1_2,
		DM_1_2
	}

	private VdmConfig() {
		this.mUserAgentName = "Asus DM Client V0.1";
		this.maxNetRetryCount = 3;
		// 60 * 1000 ms is 60 seconds, used for both the connect and socket timeouts.
		this.mConTimeoutMillis = 60 * 1000;
		this.mSoTimeoutMillis = 60 * 1000;
		this.mMaxMsgSize = 3000;
		this.mMaxObjSize = 100000;
		this.mCharset = "utf-8";
	}

	public void setNotificationVerificationMode(NotifVerificationMode mode) {
	}

	public DmAccConfiguration getDmAccConfiguration() {
		DmAccConfiguration tmp = new DmAccConfiguration();
		// Every call builds a new object with the version forced to DM_1_1_2 over the DM_1_2
		// initializer, so changes to the returned object are not kept.
		tmp.activeAccountDMVersion = DmVersion.DM_1_1_2;
		return tmp;
	}

	public String getDlUserAgentName() {
		return null;
	}

	public void setDlProxy(String dlProxyName) {
		return;
	}

	public String getDlProxy() {
		return null;
	}

	public String getDmUserAgentName() {
		return this.mUserAgentName;
	}

	public void setDmProxy(String dmProxy) {
		return;
	}

	public String getDmProxy() {
		return null;
	}

	public void setIsServerNoncePerMessage(boolean isServerNoncePerMessage) {
		return;
	}

	public boolean getIsServerNoncePerMessage() {
		return false;
	}

	public void setAllowChallengeWithPkg1(boolean allowChallengeWithPkg1) {
		return;
	}

	public boolean getAllowChallengeWithPkg1() {
		return false;
	}

	public String getCharset() {
		return this.mCharset;
	}

	public int getConTimeoutMillis() {
		return this.mConTimeoutMillis;
	}

	public int getSoTimeoutMillis() {
		return this.mSoTimeoutMillis;
	}

	public static VdmConfig getInstance() {
		// Created on the first call; later calls return that same object, so changes made through
		// it reach every caller.
		if (mInst == null) {
			mInst = new VdmConfig();
		}
		return mInst;
	}

	/***
	 * Specifies the maximum message size.
	 * 
	 * @param size
	 */
	public void setMaxMsgSize(int size) {
		this.mMaxMsgSize = size;
	}

	/***
	 * Returns the maximum message size.
	 * 
	 * @return the maximum message size.
	 */
	public int getMaxMsgSize() {
		return this.mMaxMsgSize;
	}

	/***
	 * Returns the max object size in bytes.
	 * 
	 * @return
	 */
	public int getMaxObjSize() {
		return this.mMaxObjSize;
	}

	/***
	 * Returns max networking retries.
	 * 
	 * @return
	 */
	public int getMaxNetRetries() {
		return this.maxNetRetryCount;
	}

	public void setEncodeWBXMLMsg(boolean isEnable) {
		isEncodeWBXMLMsg = isEnable;
	}

	public boolean getEncodeWBXMLMsg() {
		return isEncodeWBXMLMsg;
	}

}
