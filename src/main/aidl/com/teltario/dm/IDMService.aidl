package com.teltario.dm;

interface IDMService {
	void doDMSession();
	void showConfirmUpdateDialog(boolean clearNotification);
	void doProvision(in byte[] dmProfile);
	void doCIDMSession();
	void setDMEngineDebugable(boolean debugable);
	void showLockScreen();
}
