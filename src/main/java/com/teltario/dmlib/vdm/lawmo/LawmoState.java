/*
 * Lock states with the integer codes written to the LAWMO State node.
 */
package com.teltario.dmlib.vdm.lawmo;

public enum LawmoState {
	Fully_Locked(10),
	Partially_Locked(20),
	Unlocked(30);

	private int stateCode;

	LawmoState (int lawmoState){
		stateCode = lawmoState;
	}

	public int val() { return stateCode; }
}
