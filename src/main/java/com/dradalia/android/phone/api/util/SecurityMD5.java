/*
 * Computes a file's MD5 checksum by streaming it through a MessageDigest in 8 KB chunks and
 * formatting the digest as hex.
 */
package com.dradalia.android.phone.api.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 checksums of downloaded files.
 */
public class SecurityMD5 {

	/** The file's MD5 as 32 lowercase hex digits. */
	public static String getMD5(File file) throws IOException {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// Turns a missing MD5 provider into the method's one checked exception type.
			throw new IOException(e);
		}
		try (InputStream in = new FileInputStream(file)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				md.update(buf, 0, n);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : md.digest()) {
			// Masking with 0xff keeps negative bytes unsigned and %02x pads to two digits, so byte
			// 0x0a gives "0a".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
