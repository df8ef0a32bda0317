/*
 * Asks every enabled provider except the passive one for location updates and POSTs each fix as a
 * lat/lon form on a background thread to the report URL. The URL comes from the intent's
 * "replreurl" extra, or else from the DM tree node. In one-shot mode the first fix removes all
 * updates, and its posting thread stops the service with the start id held when that fix arrived.
 * With "continue" set, each provider is asked for a fix about once a minute and every fix is
 * posted. Each start command first drops the previous start's requests, so the latest start
 * decides the mode.
 */
package com.teltario.cm.location;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.os.IBinder;

import com.teltario.cm.util.CMLog;
import com.teltario.dmlib.tree.DMTree;

import java.util.ArrayList;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * POSTs location fixes as the form "lat=..&lon=.." to the report URL (./LOCMO/ReportURL when the
 * intent has none): one fix, or with "continue" one a minute a provider until a one-shot command.
 */
public class LocationService extends Service implements LocationListener {
	private static final String TAG = "LocationService";
	/**
	 * Set again on every start command; onDestroy checks it for null because the service can be
	 * destroyed before any start.
	 */
	private LocationManager mLocMgr;
	private String mUrl;
	/**
	 * Read on the main thread at each fix, so a later start without "continue" ends continuous
	 * reporting at the next fix.
	 */
	private boolean mContinue;
	/**
	 * The latest start id; stopSelf(int) stops the service only while this is still the newest
	 * start.
	 */
	private int mStartId;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; callers start the service.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mLocMgr = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Clears the earlier start's requests so the interval and mode below are the only ones in
		// force.
		mLocMgr.removeUpdates(this);
		mStartId = startId;
		mContinue = intent.getBooleanExtra("com.teltario.cm.location.continue", false);
		mUrl = intent.getStringExtra("com.teltario.cm.location.replreurl");
		if (mUrl == null) {
			try {
				// When the node cannot be read, mUrl stays null: fixes are still taken but nothing
				// is posted, and a one-shot start still stops.
				mUrl = DMTree.getDMTree().getStringValue("./LOCMO/ReportURL");
			} catch (Exception e) {
				CMLog.logE(TAG, "no report url");
			}
		}
		boolean requested = false;
		for (String provider : mLocMgr.getProviders(true)) {
			if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
				// minTime is 60000 ms in continue mode and 0 for one-shot, and minDistance is 0,
				// so one-shot takes the first fix any provider gives.
				mLocMgr.requestLocationUpdates(provider, mContinue ? 60000 : 0, 0, this);
				requested = true;
			}
		}
		// With no provider asked, no fix would ever arrive, so the service stops at once instead
		// of waiting forever.
		if (!requested) {
			CMLog.logE(TAG, "no location provider enabled");
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Captured now because a new start command can change mContinue and mStartId before the
		// thread runs.
		final boolean last = !mContinue;
		final int startId = mStartId;
		if (last) {
			// Removed on the main thread before posting, so that no other provider's fix starts a
			// second one-shot report.
			mLocMgr.removeUpdates(this);
		}
		final String url = mUrl;
		final ArrayList<BasicNameValuePair> form = new ArrayList<BasicNameValuePair>();
		form.add(new BasicNameValuePair("lat", String.valueOf(location.getLatitude())));
		form.add(new BasicNameValuePair("lon", String.valueOf(location.getLongitude())));
		// The report goes out on its own thread: network I/O is not allowed on the main thread.
		new Thread() {
			@Override
			public void run() {
				// A null or empty URL skips the post, but the one-shot stop below still runs.
				if (url != null && url.length() > 0) {
					AndroidHttpClient client = AndroidHttpClient.newInstance(TAG);
					try {
						HttpPost req = new HttpPost(url);
						req.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
						CMLog.logD(TAG, "report status: " + client.execute(req).getStatusLine());
					} catch (Exception e) {
						CMLog.logE(TAG, "report failed: " + e);
					} finally {
						// Runs on success and failure alike, so the client is always released.
						client.close();
					}
				}
				if (last) {
					// If a newer start has arrived since this fix, the id no longer matches and
					// the service keeps running for that start.
					stopSelf(startId);
				}
			}
		}.start();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onDestroy() {
		// Null when the service is destroyed before onStartCommand ever ran.
		if (mLocMgr != null) {
			mLocMgr.removeUpdates(this);
		}
	}
}
