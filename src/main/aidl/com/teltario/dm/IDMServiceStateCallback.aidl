package com.teltario.dm;

interface IDMServiceStateCallback {
	void stateChange(int type, int state);
	void notifyStatus(String msg);
}
