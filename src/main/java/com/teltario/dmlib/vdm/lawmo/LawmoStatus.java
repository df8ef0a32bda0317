/*
 * Result codes reported for LAWMO operations, 1200 for success and 14xx for failures.
 */
package com.teltario.dmlib.vdm.lawmo;

public enum LawmoStatus {
	Operation_Succeeded(1200),
	Client_Error(1400),
	User_Cancelled(1401),
	Fully_Lock_Device_Failed(1402),
	Partially_Lock_Device_Failed(1403),
	UnLock_Device_Failed(1404),
	Wipe_Device_Data_Failed(1405),
	Wipe_Operation_not_performed(1406);

	private int code;

	LawmoStatus(int c) {
		code = c;
	}

	public int getResultCode() {
		return code;
	}

	/**
	 * Linear scan over all values; an unknown code such as 1407 yields null.
	 */
	public static LawmoStatus getLawmoStatus(int i) {
		for (LawmoStatus l : LawmoStatus.values()) {
			if (l.code == i) {
				return l;
			}
		}
		return null;
	}
	
}
