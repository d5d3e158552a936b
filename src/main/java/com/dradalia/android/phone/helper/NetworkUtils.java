/*
 * Static helpers for checking network state on Android and for making HTTP GET and POST requests
 * with Apache HttpClient. For an async GET, a worker on a shared two-thread pool fetches the body
 * with doHttpGetSync and hands the stream to a caller-supplied HttpGetAsyncRunnable, which parses
 * it. The parsed value then goes to an HttpGetSyncRunnable posted through the caller's Handler.
 * The POST helpers return the body as a string, or null for a non-2xx status, and
 * getJSONObjectFromURL reads a whole response into a JSONObject. Each request builds its own
 * DefaultHttpClient.
 */
package com.dradalia.android.phone.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkUtils {

	/**
	 * Class.toString() includes the "class " prefix, so the log tag reads "class
	 * com.dradalia.android.phone.helper.NetworkUtils".
	 */
	private final static String TAG = NetworkUtils.class.toString();

	/**
	 * Both values are in milliseconds (8 * 1000 = 8 seconds). Only doHttpGetSync uses them;
	 * doHttpPost sets its own 5000 ms connect limit.
	 */
	public final static int CONNECTION_TIMEOUT = 8 * 1000;
	public final static int READ_TIMEOUT = 8 * 1000;

	/**
	 * Returns true only when the active network's type is TYPE_WIFI. A missing service or no
	 * active network gives false.
	 */
	public static boolean isWIFIConnected(Context ctx) {
		ConnectivityManager connectMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectMgr != null) {
			NetworkInfo info = connectMgr.getActiveNetworkInfo();
			if (info != null) {
				int type = info.getType();
				if (ConnectivityManager.TYPE_WIFI == type) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * doHttpGetAsync and doPostInThreadPool both submit here, so at most two of their requests run
	 * at once and any more wait in the pool's queue.
	 */
	private static ExecutorService sNetworkThreadPool = Executors.newFixedThreadPool(2);

	/*
	 * return value: 0:正常开始联网 2:url格式不对
	 */
	public static int doHttpGetAsync(final String strUrl, final HttpGetAsyncRunnable runAsync, final Handler handler,
			final HttpGetSyncRunnable runSync) {
		int result = 0;
		// Only http and https URLs are queued. Any other string returns 2 at once, and neither
		// runnable is ever called.
		if (URLUtil.isHttpUrl(strUrl) || URLUtil.isHttpsUrl(strUrl)) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					// This stays null when the fetch throws, when runAsync is null, or when the
					// subclass keeps the base getResult. runSync is still posted with that null.
					Object result = null;
					try {
						// This is null for any status other than 200, and runAsync still runs with
						// it, so its run must cope with a null stream.
						InputStream is = doHttpGetSync(strUrl);
						if (runAsync != null) {
							runAsync.setInputStream(is);
							runAsync.run();
							result = runAsync.getResult();
						}
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (URISyntaxException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Posting through the handler runs runSync on the thread of the Handler's
					// Looper. handler must be non-null whenever runSync is given.
					if (runSync != null) {
						runSync.setResult(result);
						handler.post(runSync);
					}
				}
			};
			sNetworkThreadPool.execute(r);
		} else {
			result = 2;
		}
		return result;
	}

	/*
	 * 在 doHttpGetAsync()中被调用, 因此不要直接调用,并且不要在main thread 中调用
	 */
	public static InputStream doHttpGetSync(String url) throws URISyntaxException, ClientProtocolException, IOException {
		InputStream is = null;
		// Input that is not http or https returns null instead of throwing.
		if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
			// will throw URISyntaxException
			URI uri = new URL(url).toURI();
			HttpGet httpRequest = new HttpGet(uri);
			HttpParams params = new BasicHttpParams();
			// Both the connect limit and the socket read limit come from the 8-second constants.
			HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT);
			HttpClient httpclient = new DefaultHttpClient(params);
			HttpResponse response;
			response = httpclient.execute(httpRequest);

			// Only exactly 200 yields a stream; 204 or any other code returns null.
			// BufferedHttpEntity reads the body into memory, so the stream can still be read after
			// the request completes.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				is = new BufferedHttpEntity(response.getEntity()).getContent();
			}
		}
		return is;
	}

	/**
	 * This runs on the pool thread. doHttpGetAsync sets inputStream, calls run, then calls
	 * getResult, so a subclass must override getResult to hand back what run produced, because the
	 * base always returns null.
	 */
	public static abstract class HttpGetAsyncRunnable implements Runnable {
		protected InputStream inputStream;

		public void setInputStream(InputStream is) {
			this.inputStream = is;
		}

		public Object getResult() {
			return null;
		}
	}

	/**
	 * doHttpGetAsync calls setResult before posting this runnable, so run can read the parsed
	 * value through getResult.
	 */
	public static abstract class HttpGetSyncRunnable implements Runnable {
		private Object mResult;

		public void setResult(Object result) {
			this.mResult = result;
		}

		public Object getResult() {
			return mResult;
		}
	}

	public static String doHttpPost(String url, List<NameValuePair> params) throws IOException {
		// Sends a plain form POST with no header capture, user agent or cookie.
		return doHttpPost(url, params, null, null, null);
	}

	/**
	 * When headers is non-null it receives every response header; for a repeated name the last
	 * value wins because Map.put overwrites. Only a 5000 ms connect timeout is set here, with no
	 * read timeout.
	 */
	public static String doHttpPost(String url, List<NameValuePair> params, Map headers, String userAgent, String cookie) throws IOException {
		if (TextUtils.isEmpty(url)) {
			throw new IllegalArgumentException("url");
		}

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
		if (!TextUtils.isEmpty(userAgent)) {
			HttpProtocolParams.setUserAgent(httpParameters, userAgent);
		}

		if (!TextUtils.isEmpty(cookie)) {
			// The cookie is set as a default header, so every request from this client carries
			// "Cookie: <value>".
			httpParameters.setParameter(ClientPNames.DEFAULT_HEADERS, Arrays.asList(new BasicHeader("Cookie", cookie)));
		}

		HttpClient client = new DefaultHttpClient(httpParameters);
		HttpPost post = new HttpPost(url);
		// A null or empty params list sends the POST with no body.
		if ((params != null) && (params.size() != 0)) {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			post.setEntity(entity);
		}

		HttpResponse res = client.execute(post);
		int status = res.getStatusLine().getStatusCode();
		Log.d(TAG, "Http POST Response Code: " + status);
		// For example, 204 passes, while 301 or 404 return null before headers is filled.
		if ((status < 200) || (status >= 300)) {
			return null;
		}

		if (headers != null) {
			Header[] all = res.getAllHeaders();
			for (int i = 0; i < all.length; i++) {
				headers.put(all[i].getName(), all[i].getValue());
			}
		}
		HttpEntity entity = res.getEntity();
		// A 2xx response with no entity returns "", which lets callers tell it apart from the null
		// of a failed status.
		if (entity == null) {
			return "";
		}

		String strRet = EntityUtils.toString(entity);
		if (strRet == null) {
			return "";
		}

		return strRet;

	}

	/**
	 * Returns at once and runs the POST on the shared pool; the response string is discarded.
	 */
	public static void doPostInThreadPool(final String url, final List<NameValuePair> nameValuePairs) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					doHttpPost(url, nameValuePairs);
				} catch (IOException e) {
					// failures are ignored
				}
			}
		};
		sNetworkThreadPool.execute(r);
	}

	public static JSONObject getJSONObjectFromURL(String urlString) throws IOException, JSONException, IllegalStateException {
		HttpGet httpGet = null;
		try {
			URI uri = new URI(urlString);
			httpGet = new HttpGet(uri);
		} catch (URISyntaxException e) {
			String url = urlString.replace(' ', '+');
			httpGet = new HttpGet(url);
			e.printStackTrace();
		}

		// Unlike the other requests, this client gets no timeout parameters.
		HttpClient httpClient = new DefaultHttpClient();

		HttpResponse response = null;
		HttpEntity entity = null;
		String result = null;

		try {
			try {
				// Unknown host and socket errors reach the caller, as do other IOExceptions; only
				// protocol errors are printed below.
				response = httpClient.execute(httpGet);
			} catch (UnknownHostException e) {
				throw e;
			} catch (SocketException e) {
				throw e;
			}
			entity = response.getEntity();

			// The body is read whatever the status code, so an error page is also passed to the
			// JSON parser.
			if (entity != null) {
				// A Simple JSON Response Read
				InputStream instream = entity.getContent();
				result = convertStreamToString(instream);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		}
		// result is still null when there was no entity or a protocol error, and that null is
		// what gets parsed.
		return new JSONObject(result);
	}

	/**
	 * A "\n" is appended after every line, so "a\r\nb" comes back as "a\nb\n". The reader uses the
	 * platform default charset. If a read fails, the text read so far is returned, and the stream
	 * is closed in every case.
	 */
	private static String convertStreamToString(InputStream is) {
		/*
		 * To convert the InputStream to String we use the BufferedReader.readLine() method. We iterate until the
		 * BufferedReader return null which means there's no more data to read. Each line will appended to a StringBuilder
		 * and returned as String.
		 */
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Check if any network connection is active.
	 * 
	 * @param context
	 * @return true if active, otherwise false
	 */
	public static boolean isConnectivityActive(Context context) {
		boolean isActive = false;
		if (context != null) {
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// A non-null active NetworkInfo is enough; its connected state is not read. A null
			// context gives false.
			if (manager != null && manager.getActiveNetworkInfo() != null) {
				isActive = true;
			}
		}
		return isActive;
	}

}
