package com.mirovik.analytics.net;

import com.dradalia.android.phone.common.Settings;

/**
 * The analytics collectors, tried in order: the collector path on the server of the setting.
 */
public class NetConfig {

	public static String[] serverAddrList = { Settings.serverUrl + "/analytics" };
}
