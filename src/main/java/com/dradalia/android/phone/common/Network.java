package com.dradalia.android.phone.common;

import com.dradalia.android.phone.MusicApp;
import com.dradalia.android.phone.helper.NetworkUtils;

/**
 * Connectivity of the device, through the application's context.
 */
public class Network {

	public static boolean isNetworkAvailable() {
		return NetworkUtils.isConnectivityActive(MusicApp.getApplication());
	}
}
