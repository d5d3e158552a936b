/*
 * Sets up process-wide state when the application starts and decides, once per launch, whether to
 * check for an app update or offer one. onCreate stores the instance for the static getters,
 * prepares the lyric directory, runs showOnFirstLaunch when the network is up, then builds the
 * image cache. showOnFirstLaunch compares the installed version code with the one saved in default
 * shared preferences. It then either starts UpdateService or shows a dialog that installs the APK
 * at apkFile or restarts the update check. The LASTVERSION key it removes is the one UpdateService
 * reads and writes.
 */
package com.dradalia.android.phone;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;

import com.dradalia.android.phone.api.util.ImageCache;
import com.dradalia.android.phone.common.Network;

import java.io.File;

public class MusicApp extends Application {

	private String TAG = "MusicApp";
	private static MusicApp app = null;
	public static final String CACHE_DIR = Environment.getExternalStorageDirectory()
			+ "/android/music";
	public static final String LASTVERSION = "last_version";
	public static final String VERSION_CODE = "version_code";
	public static final String LATEST_VERSION_INSTALL = "latest_version_installed";
	public static String apkFile = Environment.getExternalStorageDirectory() + "/Music.apk";
	/**
	 * 收音机歌词路径
	 */
	public static final String RADIO_LRC_DIR = Environment.getExternalStorageDirectory()
			+ "/.Airplay/LRC";
	/**
	 * 下载的歌曲后缀名字
	 */
	public static final String PUR_MUSIC_FORMAT = ".pur";
	private ImageCache mImageCache;
	/**
	 * 热门专辑是否更新
	 */
	public static boolean NEED_SYNC_ALBUM = true;
	/**
	 * 热门歌手是否更新
	 */
	public static boolean NEED_SYNC_ARTIST = true;
	/**
	 * 每日推荐的逻辑
	 */
	public static boolean NEED_SYNC_TRACKS = true;
	/**
	 * 推荐节目
	 */
	public static final String MUSIC_DIR = Environment.getExternalStorageDirectory() + "/.Airplay/MUSIC";
	/**
	 * 推荐定制电台路径
	 */
	public static final String RADIOS = Environment.getExternalStorageDirectory() + "/.Airplay/radios";

	/**
	 * 记录是否从播放条到在线页
	 */
	public static boolean isOnlineActivity = false;

	private SharedPreferences prefs;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so that getApplication and getInstance return this object to anything running
		// later in onCreate; before this line both return null.
		app = this;
		// The lyric directory is created only when external storage is mounted; otherwise this
		// step is skipped.
		if (Environment.getExternalStorageState().equalsIgnoreCase(
				Environment.MEDIA_MOUNTED))
			MusicUtils.createSDDir(RADIO_LRC_DIR);
		if (Network.isNetworkAvailable())
			showOnFirstLaunch();
		// Built after the update check, so getImageCache returns null until onCreate reaches this
		// line.
		mImageCache = new ImageCache();
	}

	/**
	 * On a new version, records it and starts the update check; otherwise offers
	 * to install a downloaded update that was not installed yet.
	 */
	private void showOnFirstLaunch() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			int currentVersion = info.versionCode;
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// Defaults to 0 when nothing is stored, so a first install counts as a new version
			// unless the installed version code is itself 0.
			int lastVersion = prefs.getInt(VERSION_CODE, 0);
			if (currentVersion != lastVersion) {
				prefs.edit().putInt(VERSION_CODE, currentVersion).commit();
				prefs.edit().putBoolean(LATEST_VERSION_INSTALL, true).commit();
				// 如果有旧的版本，就会删除之后重新下载
				File apk = new File(apkFile);
				if (apk.exists())
					apk.delete();
				Log.d("---app--", "-----------enter-------");
				Log.d("---app--", "-----------exit-------");
				launchUpdateService();
			} else {
				// Because the default is true, the dialog appears only when a false value was
				// stored; this class itself writes only true.
				if (!prefs.getBoolean(LATEST_VERSION_INSTALL, true)) {
					AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.app_update_title)
							.setCancelable(false).setMessage(R.string.app_update_not_install)
							.setPositiveButton(R.string.button_update_ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											File apk = new File(apkFile);
											if (apk.exists())
												install();
											else {
												// Removing the stored version makes UpdateService
												// compare against the installed version code
												// instead, so a server version newer than the
												// installed one starts the update flow again.
												prefs.edit().remove(LASTVERSION).commit();
												launchUpdateService();
											}
										}
									})
							.setNegativeButton(R.string.button_update_no,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											prefs.edit().putBoolean(LATEST_VERSION_INSTALL, true)
													.commit();
											launchActivity();
										}
									}).create();
					// Shown from the application, so over the app's windows rather than in one.
					dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
					dialog.show();
				} else
					launchUpdateService();
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, e);
		}
	}

	private void install() {
		Intent i = new Intent();
		i.setAction(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(new File(apkFile)), "application/vnd.android.package-archive");
		// Needed because startActivity is called from the Application context rather than from an
		// Activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	private void launchActivity() {
	}

	private void launchUpdateService() {
		Intent update = new Intent(this, UpdateService.class);
		startService(update);
	}

	public static MusicApp getApplication() {
		return app;
	}

	public static MusicApp getInstance() {
		return app;
	}

	public ImageCache getImageCache() {
		return mImageCache;
	}
}
