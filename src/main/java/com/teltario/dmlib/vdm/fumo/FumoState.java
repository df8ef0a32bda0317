package com.teltario.dmlib.vdm.fumo;

/**
 * Values of the OMA FUMO State node. val() is the integer kept in the node.
 */
public enum FumoState {
	IDLE(10),
	DOWNLOAD_FAILED(20),
	DOWNLOAD_PROGRESSING(30),
	DOWNLOAD_COMPLETE(40),
	UPDATE_READY_TO_UPDATE(50),
	UPDATE_PROGRESSING(60),
	UPDATE_FAILED_HAVE_DATA(70),
	UPDATE_FAILED_NO_DATA(80),
	UPDATE_SUCCESSFUL_HAVE_DATA(90),
	UPDATE_SUCCESSFUL_NO_DATA(100);

	private int stateCode;

	FumoState(int fumoState){
		stateCode = fumoState;
	}

	public int val() { return stateCode; }

	/**
	 * An empty State node reads 0; it and any other value not listed give IDLE, so no caller
	 * sees null.
	 */
	public static FumoState fromInt(int i) {
		for (FumoState s : values()) {
			if (s.stateCode == i) {
				return s;
			}
		}
		return IDLE;
	}
}
