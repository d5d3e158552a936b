package com.mirovik.analytics.util;

/**
 * The signature of a message's key fields.
 */
public class Hashcode {

	public static String hashcodeEncode(String data) {
		return JSONInfoUtil.MD5(data);
	}
}
