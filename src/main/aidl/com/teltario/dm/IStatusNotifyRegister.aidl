package com.teltario.dm;

import com.teltario.dm.IDMServiceStateCallback;

interface IStatusNotifyRegister {
	void registerStateCallback(IDMServiceStateCallback cb);
	void unregisterStateCallback(IDMServiceStateCallback cb);
	void cancelDMSession();
	void destoryEngine();
}
