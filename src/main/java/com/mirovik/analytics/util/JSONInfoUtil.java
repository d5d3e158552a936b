/*
 * Builds the JSON payloads an analytics client sends: device and app details, grouped queued
 * messages, custom events, user feedback and error reports. It reads the app's manifest metadata
 * and the telephony, Wi-Fi and connectivity services. Each payload builder except getAllInfo
 * returns null when the APPLICATION_KEY metadata is absent or a JSONException occurs. Methods that
 * read package data cast the context to Activity, so callers must pass an Activity; the cast is
 * not caught. getLogCatErrInfo and parseJSONSuccess handle the error log and server replies, while
 * MD5 and Hashcode turn collected identifiers into hashes.
 */
package com.mirovik.analytics.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.mirovik.analytics.APIMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONInfoUtil
{
	public enum NetStatus
	{
		WIFI, MOBILE, NONE
	}

	/**
	 * Any active network other than mobile or Wi-Fi reports NONE, and so does having no active
	 * network.
	 */
	public static NetStatus checkNetStatus(Context context)
	{
		NetStatus retStatus = NetStatus.NONE;
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = connectivity.getActiveNetworkInfo();
		if (mNetworkInfo != null)
		{
			switch (mNetworkInfo.getType())
			{
			case ConnectivityManager.TYPE_MOBILE:
				retStatus = NetStatus.MOBILE;
				break;
			case ConnectivityManager.TYPE_WIFI:
				retStatus = NetStatus.WIFI;
				break;
			default:
				retStatus = NetStatus.NONE;
			}
		}
		return retStatus;
	}
	
	public static String getAPIKey(Context context)
	{
		String apiKey = null;
		try
		{
			// The cast fails for a context that is not an Activity; only a missing package is
			// caught, which leaves the key null.
			ApplicationInfo appInfo = ((Activity) context).getPackageManager()
					.getApplicationInfo(
							((Activity) context).getPackageName(),
							PackageManager.GET_META_DATA);
			if (appInfo.metaData != null
					&& appInfo.metaData.containsKey("APPLICATION_KEY"))
			{
				apiKey = appInfo.metaData.getString("APPLICATION_KEY");
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		return apiKey;
	}

	public static JSONObject getAllInfo(List<APIMessage> msgList)
	{
		JSONObject rtnJson = new JSONObject();
		try
		{
			// Messages are grouped by api name: the first message of an api creates its array and
			// later ones append to it, so messages A:x, A:y, B:z give A with two entries and B
			// with one, in list order. Each entry is the params string already quoted and escaped
			// by JSONObject.quote.
			for (int i = 0; i < msgList.size(); i++)
			{
				APIMessage curMsg = msgList.get(i);
				if (rtnJson.has(curMsg.getApi()))
				{
					JSONArray objArray = rtnJson.getJSONArray(curMsg.getApi());
					objArray.put(JSONObject.quote(curMsg.getParams()));
				}
				else
				{
					JSONArray objArray = new JSONArray();
					objArray.put(JSONObject.quote(curMsg.getParams()));
					rtnJson.put(curMsg.getApi(), objArray);
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			rtnJson = null;
		}

		return rtnJson;
	}

	public static JSONObject getPackageInfo(Context context)
	{
		JSONObject pkgJson = new JSONObject();
		// Collects application_key, time, mac and device_id, in that order, as an &-joined query
		// string. This string is hashed into the hashcode field at the end; mac and device_id
		// appear only when their services return data.
		StringBuilder hashcode_data = new StringBuilder();

		try
		{
			String apiKey = getAPIKey(context);

			if (apiKey == null)
			{
				pkgJson = null;
			}
			else
			{
				pkgJson.put("application_key",
						apiKey);

				hashcode_data.append(String.format("application_key=%s", apiKey));

				// time is stored as a string and local_time as a number from a second call, so the
				// two can differ by a second.
				String timeStamp = String.valueOf(Time.getTimeStamp());
				pkgJson.put("time", timeStamp);
				hashcode_data.append(String.format("&time=%s", timeStamp));

				pkgJson.put("local_time", Time
						.getTimeStamp());

				String deviceid = Settings.Secure.getString(context
						.getContentResolver(), Settings.System.ANDROID_ID);
				pkgJson.put("android_id", deviceid);
				
				pkgJson.put("os", "Android");
				pkgJson.put("app", "com.dradalia.android.phone");
				String model = Build.MODEL;
				pkgJson.put("model", model);
				String tag = "TAG";
				Log.d(tag, "--------------------------------------------------------MODEL:"+model);
				pkgJson.put("os_version", Build.VERSION.RELEASE);

				DisplayMetrics metrics = new DisplayMetrics();
				((Activity) context).getWindowManager().getDefaultDisplay()
						.getMetrics(metrics);
				// The smaller side is written first, so a display gives the same resolution
				// string, e.g. 1080x1920, in portrait and landscape.
				String pkg_resolutionStr = String.format("%dx%d", Math.min(
						metrics.widthPixels, metrics.heightPixels), Math.max(
						metrics.widthPixels, metrics.heightPixels));
				pkgJson.put("resolution",
						pkg_resolutionStr);

				pkgJson.put("dpi", metrics.densityDpi);

				WifiManager wifi = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				// The Wi-Fi MAC is added to both the payload and the hash string only when the
				// manager and its connection info both exist.
				if (wifi != null)
				{
					WifiInfo winfo = wifi.getConnectionInfo();
					if (winfo != null)
					{
						pkgJson.put("mac", winfo.getMacAddress());
						hashcode_data.append(String.format("&mac=%s", winfo.getMacAddress()));
					}
				}

				TelephonyManager tm = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				if (tm != null)
				{
					pkgJson.put("operator", tm.getNetworkOperator());
					pkgJson.put("operator_name", tm.getNetworkOperatorName());
					String device_id = tm.getDeviceId();

					// A null, blank or 00000-prefixed telephony id becomes 0. It is then joined
					// with ANDROID_ID and the colon-free MAC and hashed with MD5; e.g. a null id,
					// ANDROID_ID abc and MAC 01:23 give the hash of 0_abc_0123.
					if (device_id == null || device_id.startsWith("00000")
							|| device_id.trim().equals(""))
					{
						device_id = "0";
					}
					// optString gives an empty string when no mac was stored, which leaves a
					// trailing underscore in the joined id.
					String csp = pkgJson.optString("mac");
					if (csp != null)
					{
						csp = csp.replace(":", "");
					}
					else
					{
						csp = "";
					}
					deviceid = Settings.Secure.getString(context
							.getContentResolver(), Settings.System.ANDROID_ID);
					device_id = device_id + "_" + deviceid + "_" + csp;
					pkgJson.put("device_id", MD5(device_id));
					hashcode_data.append(String.format("&device_id=%s",
							pkgJson.getString("device_id")));
				}

				ConnectivityManager cm = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo net = cm.getActiveNetworkInfo();
				if (net != null)
				{
					// On Wi-Fi the network field holds the telephony operator code. Otherwise it
					// holds the lower-cased extra info of the active network, or the text null
					// when that info or the active network is missing.
					if (net.getTypeName().toLowerCase().equals("wifi"))
					{
						if (tm != null)
							pkgJson.put("network",
									tm.getNetworkOperator());
					}
					else
					{
						if (net.getExtraInfo() != null)
						{
							pkgJson.put("network",
									net.getExtraInfo().toLowerCase());
						}
						else
						{
							pkgJson.put("network", "null");
						}
					}
				}
				else
				{
					pkgJson.put("network", "null");
				}

				try
				{
					// The application key is written again from the same metadata, and channel
					// falls back to default when APPLICATION_CHANNEL is absent.
					ApplicationInfo appInfo = ((Activity) context)
							.getPackageManager().getApplicationInfo(
									((Activity) context).getPackageName(),
									PackageManager.GET_META_DATA);
					if (appInfo.metaData != null
							&& appInfo.metaData.containsKey("APPLICATION_KEY"))
					{
						pkgJson.put("application_key", appInfo.metaData
								.getString("APPLICATION_KEY"));
					}
					if (appInfo.metaData != null
							&& appInfo.metaData
									.containsKey("APPLICATION_CHANNEL"))
					{
						pkgJson.put("channel", appInfo.metaData
								.getString("APPLICATION_CHANNEL"));
					}
					else
					{
						pkgJson.put("channel", "default");
					}
				}
				catch (PackageManager.NameNotFoundException e)
				{
					e.printStackTrace();
				}

				try
				{
					PackageInfo pinfo = ((Activity) context)
							.getPackageManager().getPackageInfo(
									((Activity) context).getPackageName(),
									PackageManager.GET_CONFIGURATIONS);
					// ver_code and ver_num come from the package's versionCode and versionName,
					// while ver_name is a fixed string.
					pkgJson.put("ver_code", pinfo.versionCode);
					pkgJson.put("ver_name", "skyfire");
					pkgJson.put("ver_num", pinfo.versionName);
				}
				catch (PackageManager.NameNotFoundException e)
				{
					e.printStackTrace();
				}
				
				String hashcode_hex = Hashcode.hashcodeEncode(hashcode_data
						.toString());
				pkgJson.put("hashcode", hashcode_hex);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			pkgJson = null;
		}

		return pkgJson;
	}

    /**
     * Returns the MD5 digest of the string's bytes in the platform default charset as 32
     * lower-case hex characters, or null if hashing throws.
     */
    public static final String MD5(final String s) {
		final char hexDigits[] = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
		try {
			byte[] bytes = s.getBytes();
			MessageDigest mdTemp = MessageDigest.getInstance("MD5");
			mdTemp.update(bytes);
			byte[] md = mdTemp.digest();
			int j = md.length;
			char str[] = new char[j * 2];
			int k = 0;
			for (int i = 0; i < j; i++) {
				byte b = md[i];
				// The mask removes sign extension: byte 0xAB is -85, -85 >> 4 is -6, and -6 & 0xf
				// is 10, giving A; then 0xB gives B, and the pair is lower-cased to ab.
				str[k++] = hexDigits[b >> 4 & 0xf];
				str[k++] = hexDigits[b & 0xf];
			}
			return new String(str).toLowerCase();
		} catch (Exception e) {
			return null;
		}
	}


	
	public static JSONObject getCustomEventInfo(Context context,
			String eventName, String eventContent)
	{
		JSONObject eventJson = new JSONObject();
		try
		{
			String apiKey = getAPIKey(context);
			if(apiKey == null)
			{
				eventJson = null;
			}
			else
			{
				eventJson.put("application_key", apiKey);
				TelephonyManager tm = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				// Unlike in getPackageInfo, the raw telephony device id is sent here unhashed.
				String device_id = tm.getDeviceId();
				eventJson.put("device_id", device_id);

				WifiManager wifi = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				if (wifi != null)
				{
					WifiInfo winfo = wifi.getConnectionInfo();
					if (winfo != null)
					{
						eventJson.put("mac", winfo
								.getMacAddress());
					}
				}

				eventJson.put("event_name", eventName);

				eventJson.put("event_content", eventContent);

				try
				{
					PackageInfo pinfo = ((Activity) context)
							.getPackageManager().getPackageInfo(
									((Activity) context).getPackageName(),
									PackageManager.GET_CONFIGURATIONS);
					eventJson.put("version_code", pinfo.versionCode);
				}
				catch (PackageManager.NameNotFoundException e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			eventJson = null;
		}

		return eventJson;
	}

	public static JSONObject getUserFeedbackInfo(Context context,
			String feedbackContent, String email)
	{
		JSONObject fbJson = new JSONObject();
		try
		{
			String apiKey = getAPIKey(context);
			if(apiKey == null)
			{
				fbJson = null;
			}
			else
			{
				fbJson.put("application_key", apiKey);
				// Feedback carries a time field as a string of Unix seconds, which the event and
				// error payloads do not.
				fbJson.put("time", String.valueOf(Time
						.getTimeStamp()));

				TelephonyManager tm = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				String device_id = tm.getDeviceId();
				fbJson.put("device_id", device_id);

				WifiManager wifi = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				if (wifi != null)
				{
					WifiInfo winfo = wifi.getConnectionInfo();
					if (winfo != null)
					{
						fbJson.put("mac", winfo
								.getMacAddress());
					}
				}

				fbJson.put("os_version", Build.VERSION.RELEASE);

				try
				{
					PackageInfo pinfo = ((Activity) context)
							.getPackageManager().getPackageInfo(
									((Activity) context).getPackageName(),
									PackageManager.GET_CONFIGURATIONS);
					fbJson.put("version_code", pinfo.versionCode);
				}
				catch (PackageManager.NameNotFoundException e)
				{
					e.printStackTrace();
				}

				fbJson.put("app", ((Activity) context).getPackageName());

				fbJson.put("model", Build.MODEL);

				fbJson.put("feedback", feedbackContent);

				fbJson.put("email", email);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			fbJson = null;
		}

		return fbJson;
	}

	public static JSONObject getErrorReportInfo(Context context,
			String errorText)
	{
		JSONObject errJson = new JSONObject();
		try
		{
			String apiKey = getAPIKey(context);
			if(apiKey == null)
			{
				errJson = null;
			}
			else
			{
				// Error reports carry the same device, MAC, OS, version, app and model fields as
				// feedback, with the error text in place of the feedback and email.
				errJson.put("application_key", apiKey);
	
				TelephonyManager tm = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				String device_id = tm.getDeviceId();
				errJson.put("device_id", device_id);
	
				WifiManager wifi = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				if (wifi != null)
				{
					WifiInfo winfo = wifi.getConnectionInfo();
					if (winfo != null)
					{
						errJson.put("mac", winfo
								.getMacAddress());
					}
				}
	
				errJson.put("os_version", Build.VERSION.RELEASE);
	
				try
				{
					PackageInfo pinfo = ((Activity) context).getPackageManager()
							.getPackageInfo(((Activity) context).getPackageName(),
									PackageManager.GET_CONFIGURATIONS);
					errJson.put("version_code", pinfo.versionCode);
				}
				catch (PackageManager.NameNotFoundException e)
				{
					e.printStackTrace();
				}
	
				errJson.put("app", ((Activity) context).getPackageName());
	
				errJson.put("model", Build.MODEL);
	
				errJson.put("error_content", errorText);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			errJson = null;
		}

		return errJson;
	}

	public static String getLogCatErrInfo()
	{
		Process catcmd = null;
		String logcat_err = null;
		try
		{
			// -d dumps the current log and exits instead of following it, -v time prefixes
			// timestamps, and -s with tag:E keeps only error lines from the tag named tag.
			catcmd = Runtime.getRuntime().exec("logcat -d -v time -s tag:E");

			InputStream s_out = catcmd.getInputStream();

			logcat_err = convertStreamToString(s_out);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		// The log buffer is cleared with logcat -c only after the dump process started and its
		// output was read, so errors are not lost when starting logcat failed.
		if (logcat_err != null)
		{
			try
			{
				Runtime.getRuntime().exec("logcat -c");
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return logcat_err;
	}

	public static boolean parseJSONSuccess(JSONObject recJson)
	{
		boolean success = false;

		if (recJson != null)
		{
			try
			{
				// Success means the reply has err_code equal to 0; a null reply, a missing key or
				// any other error gives false.
				if (recJson.getString("err_code").equals("0"))
				{
					success = true;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return success;
	}

	private static String convertKeyInfo2MD5(Context context)
	{
		JSONObject keyInfo = new JSONObject();
		String MD5DevInfo = null;
		try
		{
			keyInfo.put("time", String.valueOf(Time
					.getTimeStamp()));

			WifiManager wifi = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			if (wifi != null)
			{
				WifiInfo winfo = wifi.getConnectionInfo();
				if (winfo != null)
				{
					keyInfo.put("mac", winfo.getMacAddress());
				}
			}

			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String device_id = tm.getDeviceId();
			keyInfo.put("device_id", device_id);

			// The JSON text of the time, MAC and device id is passed to Hashcode.hashcodeEncode; a
			// JSONException leaves the result null.
			MD5DevInfo = Hashcode.hashcodeEncode(keyInfo.toString());

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return MD5DevInfo;
	}

	private static String convertStreamToString(InputStream is)
	{
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try
		{
			// Each line gets a trailing newline, so non-empty output ends with one; on a read
			// error the text read so far is returned, and the stream is still closed.
			while ((line = reader.readLine()) != null)
			{
				sb.append(line + "\n");
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				is.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
}
