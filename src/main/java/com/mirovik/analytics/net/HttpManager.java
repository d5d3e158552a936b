/*
 * Sends analytics calls as form-encoded POSTs with the fields api and param to the servers in
 * NetConfig.serverAddrList. It tries each address in order until one answers HTTP 200. CallAPI
 * drives sendHttpRequest, which repeats a single address up to retryTimes times when the
 * connection throws. HttpGet sends the cookies held in one shared static store and lets the client
 * add any cookies it receives back to that same store.
 */
package com.mirovik.analytics.net;

import android.util.Log;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.impl.cookie.CookieSpecBase;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpManager
{

	/**
	 * Millisecond timeouts applied to each POST: 3000 to connect and 5000 while waiting for data
	 * on the socket.
	 */
	private static int timeoutConnection = 3000;
	private static int timeoutSocket = 5000;
	/**
	 * Attempts per server in sendHttpRequest; only attempts that throw or get no response are
	 * repeated.
	 */
	private static int retryTimes = 3;

	/**
	 * Parallel tables for encodeJSON: the entry at index i is replaced by the entry at the same
	 * index in JSONConverTo, so both arrays must keep the same length and order.
	 */
	public static String JSONConvertFrom[] =
	{ "\\", "\n", "\r", "\b", "\t", "'", "\"" };
	public static String JSONConverTo[] =
	{ "\\\\", "\\n", "\\r", "\\b", "\\t", "\\'", "\\\"" };

	public static String encodeJSON(String org)
	{
		String dest = org;

		// The backslash entry comes first so that backslashes added by later replacements are not
		// doubled: a quote becomes backslash-quote, whereas running the backslash rule last would
		// turn that into two backslashes and a quote.
		for (int i = 0; i < JSONConvertFrom.length; i++)
		{
			dest = dest.replace(JSONConvertFrom[i], JSONConverTo[i]);
		}

		return dest;
	}

	public static BasicCookieStore cookies = new BasicCookieStore();
	public static int errCode = 0;

	public static String CallAPI(String api, String param)
	{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

		nameValuePairs.add(new BasicNameValuePair("api", api));
		nameValuePairs.add(new BasicNameValuePair("param", param));

		String ret = null;

		// Servers are tried in list order; the first HTTP 200 stops the loop and yields "OK", and
		// if no server answers 200 the method returns null.
		for (int i = 0; i < NetConfig.serverAddrList.length; i++) {
			int statusFlag = sendHttpRequest(nameValuePairs, i);
			if (HttpStatus.SC_OK == statusFlag) {
				Log.v("mira", "HTTP_OK");
				ret = "OK";
			    break;
			}
			else {
				Log.v("mira", "HTTP_failed: " + String.valueOf(statusFlag));
			}
		}
		
		return ret;
	}

	public static String HttpGet(String url)
	{
		Log.v("tobin", url);
		HttpGet httpRequest = new HttpGet(url);
		CookieSpecBase cookie = new BrowserCompatSpec();
		// Cookies held in the shared store are written as request headers in browser-compatible
		// format before the request is sent.
		List<Header> oldHeaders = cookie.formatCookies(cookies.getCookies());
		for (int i = 0; i < oldHeaders.size(); i++)
			httpRequest.addHeader(oldHeaders.get(i));
		DefaultHttpClient httpClient = new DefaultHttpClient();
		httpClient.setCookieStore(cookies);
		try
		{
			HttpResponse httpResp = httpClient
					.execute(httpRequest);
			// Only a 200 response returns its body; any other status or any exception, including a
			// network failure, yields null.
			if (httpResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				String srt = EntityUtils.toString(httpResp.getEntity());
				Log.v("tobin", srt);
				return srt;
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	// 通用网络请求
	private static int sendHttpRequest(List<NameValuePair> nameVP, int serverIndex)
	{
		int statusFlag = 0;

		HttpParams httpParameters = new BasicHttpParams();

		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);

		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		HttpPost httpPost = new HttpPost(
				NetConfig.serverAddrList[serverIndex]);

		// The loop exits on the first response of any status. A connect timeout, socket timeout or
		// other exception moves on to the next attempt, so 0 is returned when every attempt fails.
		for (int iRetry = 0; iRetry < retryTimes; iRetry++)
		{
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameVP, "UTF-8"));
	
				HttpResponse response = new DefaultHttpClient(httpParameters)
						.execute(httpPost);
	
				if (response != null) {
					statusFlag = response.getStatusLine().getStatusCode();
					if (HttpStatus.SC_ACCEPTED == statusFlag) {
						Log.v("Http request OK", "");
						break;
					}
					else {
						Log.v("Http request error", String.format("%d",statusFlag));
						break;
					}
				}
			}
			catch (ConnectTimeoutException cte) {  
				Log.v("Http request retry", "Connect error");
            }catch (InterruptedIOException iioe) {
                Log.v("Http request retry", "Socket error");
            }catch (Exception e) {
				e.printStackTrace();
			}
		}

		return statusFlag;
	}
}
