package com.dradalia.android.phone.api.util;

import com.dradalia.android.phone.api.WSError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET for the web-service calls.
 */
public class Caller {

	/** The body as UTF-8 text; a status other than 200 or a failed connection throws WSError. */
	public static String doGet(String url) throws WSError {
		HttpURLConnection conn = null;
		try {
			// Callers put names into queries as they are: encode the spaces, as an HTTP stack does.
			conn = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new WSError("HTTP " + conn.getResponseCode() + " " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			throw new WSError(e.toString());
		} finally {
			if (conn != null) conn.disconnect();
		}
	}
}
