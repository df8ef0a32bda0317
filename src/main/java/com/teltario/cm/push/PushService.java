/*
 * Runs the push client. Each start command creates and starts a NioClient3 with the stored server
 * address and port, unless the previous client is still alive. On destroy, including when the
 * client thread itself stops the service, the client is told to stop. A retry alarm is then set if
 * the network is connected.
 */
package com.teltario.cm.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.teltario.cm.util.CMLog;
import com.teltario.cm.util.UniqueId;

import java.io.IOException;

public class PushService extends Service {

	NioClient3 mClient;

	/***************** Service callback *****************/
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		CMLog.logD(TAG, "============== PushService.onDestroy() ==============");
		if (mClient != null)
			mClient.stop_client();
		if (PushUtil.isConnected(this))
			PushControlReceiver.setRetryAlarm(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		CMLog.logD(TAG, "============== PushService.onStartCommand() ==============");
		// START_STICKY asks the system to recreate the service after it is killed. The failure
		// paths switch to START_NOT_STICKY and stop the service.
		int res = START_STICKY;
		// A client already running keeps its connection; a second one would be left running unreferenced.
		if (mClient != null && mClient.isAlive())
			return res;
		try {
			String address = PushRegistryManager.getPushServerAddress(this);
			int port = PushRegistryManager.getPushServerPort(this);
			mClient = new NioClient3(this, UniqueId.getInstance(this).getId(), address, port);
			mClient.start_client();
		} catch (IOException e) {
			CMLog.logE(TAG, "try to connect but get IOException: " + e.getMessage(), e);
			PushControlReceiver.setRetryAlarm(this);
			res = START_NOT_STICKY;
			stopSelf();
		} catch (IllegalArgumentException e) {
			// No alarm is set directly here; stopSelf leads to onDestroy, which sets one when the
			// network is connected.
			CMLog.logE(TAG, "address or port is illegal: " + e.getMessage(), e);
			res = START_NOT_STICKY;
			stopSelf();
		}
		return res;
	}

	private static final String TAG = "PushService";
}
