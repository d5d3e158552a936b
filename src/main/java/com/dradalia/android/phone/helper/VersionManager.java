/*
 * Compares the app's current version number, derived from its package info, with the number last
 * saved in the default shared preferences, to tell a fresh install or an upgrade. The constructor
 * reads both values once. isFirstInstalled and isUpdated compare them, and updateVersionNum stores
 * the new number so the next instance reads it as the old one.
 */
package com.dradalia.android.phone.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

public class VersionManager {
	private static final String TAG = VersionManager.class.getName();

	private static final String LAST_VERSION_PREFERENCE = "last_version_preference";
	private static final int MAIN_VERSION_OFFET = 1000;

	public class VersionInfo {
		public String product;
		public int newVersion;
		public int oldVersion;
	}

	private VersionInfo mVersionInfo;

	public VersionManager(Context context) {
		PackageInfo pi = getPackageInfo(context);
		if (pi != null) {
			mVersionInfo = new VersionInfo();
			mVersionInfo.oldVersion = getVersionNum(context);
			// The major version is versionName parsed as a float and truncated, then scaled by
			// 1000 and added to versionCode; versionName "2.1" with versionCode 5 gives 2*1000+5 =
			// 2005.
			mVersionInfo.newVersion = pi.versionCode
					+ (int) Float.parseFloat(pi.versionName)
					* MAIN_VERSION_OFFET;
			mVersionInfo.product = pi.packageName;
		}
	}

	private PackageInfo getPackageInfo(Context context) {
		PackageInfo pi = null;
		try {
			PackageManager pm = context.getPackageManager();
			pi = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);

		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.toString());
		}
		return pi;
	}

	private static int getVersionNum(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getInt(LAST_VERSION_PREFERENCE, 0);
	}

	private static void saveVersionNum(Context context, int newVersion) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putInt(LAST_VERSION_PREFERENCE, newVersion);
		prefsEditor.commit();
	}

	//
	// API
	//

	/**
	 * 
	 * @return true if this product has been just installed
	 */
	public boolean isFirstInstalled() {
		// Zero is the default getInt returns when nothing was ever saved, so this stays true until
		// updateVersionNum stores a number.
		return mVersionInfo.oldVersion == 0;
	}

	
	/**
	 * 
	 * @return true if a new version number has been detected
	 */
	public boolean isUpdated() {
		return mVersionInfo.oldVersion != mVersionInfo.newVersion;
	}

	
	/**
	 * Update version number to shared preference
	 * @param context
	 */
	public void updateVersionNum(Context context) {
		// The stored value is replaced only here, so isUpdated keeps returning true on later
		// launches until this runs.
		if (mVersionInfo.newVersion != mVersionInfo.oldVersion) {
			saveVersionNum(context, mVersionInfo.newVersion);
		}
	}
}
