/*
 * Started service that reads an app name from the DM tree node ./AppLockReset/AppName. For the one
 * recognised name, it resets that app's lock by clearing its password and disabling it through
 * AppLock.Secure. It stops itself after every command.
 */
package com.teltario.cm.cmAppLockReset;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.teltario.cm.util.CMLog;
import com.teltario.dmlib.tree.DMTree;
import com.teltario.dmlib.vdm.VdmException;

import java.util.HashMap;

public class AppLockResetService extends Service {
	private static HashMap<String, Integer> mMatcher = new HashMap<String, Integer>();
	static {
		mMatcher.put("APPLOCKER", 1);
	}

	@Override
	public void onCreate() {
		CMLog.logD("AppLockResetService", "AppLockResetService.onCreate()");
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String appName = null;
		try {
			appName = DMTree.getDMTree().getStringValue("./AppLockReset/AppName");
		} catch (VdmException e) {
			e.printStackTrace();
		}

		if (appName == null || "".equals(appName)) {
			CMLog.logD("AppLockResetService", "AppLockResetService.onStartCommand() : skip resetAppLock ");
		} else {
			// -1 marks an unknown name: no switch case matches, nothing is written, and only the
			// log line follows.
			int match = -1;
			if (mMatcher.containsKey(appName)) {
				match = mMatcher.get(appName);
			}
			switch (match) {
			case 1:
				AppLock.Secure.putString(getContentResolver(), "password", "");
				AppLock.Secure.putString(getContentResolver(), "enable_applock", "0");
				break;
			}
			CMLog.logD("AppLockResetService", "AppLockResetService.onStartCommand() : resetAppLock " + match);
		}
		stopSelf();
		// Not sticky, so the system does not restart the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		CMLog.logD("AppLockResetService", "============ onDestroy() ===========");
		super.onDestroy();
	}
}
