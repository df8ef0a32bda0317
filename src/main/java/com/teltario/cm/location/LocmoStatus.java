package com.teltario.cm.location;

/**
 * Result codes of the LOCMO, AppLockReset and ParentControl exec nodes. Operation_Succeede_Pl_Lock
 * is a success that also says a network-mode parent lock covers the current time; it takes 1250,
 * the first vendor-specified success code.
 */
public enum LocmoStatus {
	Operation_Succeeded(1200),
	Operation_Succeede_Pl_Lock(1250);

	private int code;

	LocmoStatus(int c) {
		code = c;
	}

	public int getResultCode() {
		return code;
	}
}
