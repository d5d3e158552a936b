/*
 * Checks a remote update source for a newer app version on a background thread and, when one
 * exists, opens UpdateActivity with the version and checksum as extras. checkUpdate takes its
 * baseline from the LASTVERSION preference, falling back to the installed version code, and
 * compares it with the version that getLastModified fetched. Before the activity starts,
 * getLastModified also stores the checksum in a field and the download URL in
 * UpdateActivity.updateURL.
 */
package com.dradalia.android.phone;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dradalia.android.phone.api.Liveupdate;
import com.dradalia.android.phone.api.WSError;
import com.dradalia.android.phone.api.impl.MusicGet2API;
import com.dradalia.android.phone.ui.UpdateActivity;

public class UpdateService extends Service {

	private final String TAG = "UpdateService";
	private long newVersion;
	private String checksum = "";
	public static final String VERSION = "version";
	public static final String CHECKSUM = "checksum";
	private final String PACKAGE_NAME = "com.dradalia.android.phone";

	@Override
	public void onStart(Intent intent, int startId) { 
		super.onStart(intent, startId);
		Log.v(TAG, "onStart");
		// The network call runs off the main thread, and stopSelf ends the service whether or not
		// an update was found.
		new Thread() {
			public void run() {
				if (checkUpdate()) {
					Log.d("---", "---start updateactivity");
					Intent update = new Intent(UpdateService.this, UpdateActivity.class);
					update.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					update.putExtra(VERSION, newVersion);
					update.putExtra(CHECKSUM, checksum);
					startActivity(update);
				}
				stopSelf();
			}
		}.start();
	}

	private long getLastModified() {
		// Stays -1 when no update info came back and becomes 0 on a WSError; neither value exceeds
		// a non-negative baseline, so checkUpdate then reports no update.
		long ver = -1;
		try {
			Liveupdate liveupdate = MusicGet2API.getUpdateInfo();
			if (liveupdate != null) {
				checksum = liveupdate.checksum;
				UpdateActivity.updateURL = liveupdate.url;
				ver = liveupdate.ver;
			}
		} catch (WSError err) {
			Log.e(TAG, "---error:" + err.getMessage());
			ver = 0;
		}
		return ver;
	}

	@Override
	public IBinder onBind(Intent intent) { 
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("UpdateService", "-----service destroy");
	}

	private boolean checkUpdate() {
		boolean hasUpdate = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		long latest = prefs.getLong(MusicApp.LASTVERSION, 0);
		if (latest == 0) {
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				latest = pInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		newVersion = getLastModified();
		Log.d(TAG, "latest=" + latest);
		Log.d(TAG, "newVersion=" + newVersion);

		// Example: with nothing stored, an installed code of 12 and a server version of 15, this
		// reports an update; if the server returns 12 instead, 12 is saved as the new baseline.
		if (newVersion > latest) {
			hasUpdate = true;
		} else {
			// first Launch or same version
			prefs.edit().putLong(MusicApp.LASTVERSION, latest).commit();
		}
		return hasUpdate;
	}

}
