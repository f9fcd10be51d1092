/*
 * Runs HTTP GET or POST requests on GameActivity.threadPool and hands the response bytes to native
 * code. createRequest stores each request in taskMap under a counter id and submits it; run
 * performs the request, reads the body in onPostExecute and queues the request with
 * postAsyncEvent. handleAsync, run later by GameActivity, calls haxeOnHttpResponse unless the
 * request was closed. closeRequest clears the handle, cancels the future and removes the entry, so
 * late results are dropped; a failed request delivers null.
 */
package com.dorrovan.digiplay;

import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpRequest implements Runnable, AsyncEvent {
	/**
	 * Entries leave only through closeRequest, so each id stays here until it is closed.
	 */
	static ConcurrentHashMap<Integer, HttpRequest> taskMap = new ConcurrentHashMap<Integer, HttpRequest>();
	static volatile int taskCounter = 0;
	static String UA = null;
	static HttpParams httpParams = null;
	
	@SuppressWarnings("rawtypes")
	Future future;
	int handle;
	int id;
	String url;
	String postParams;
	byte[] result;
	DefaultHttpClient httpClient;

	/**
	 * The returned id is what closeRequest takes; handle is passed back to native code, and a
	 * handle of 0 counts as closed, so such a request never delivers.
	 */
	public static int createRequest(int handle, String url, String postParams) {
		HttpRequest request = new HttpRequest();
		request.handle = handle;
		request.id = taskCounter++;
		request.url = url;
		request.postParams = postParams;
		taskMap.put(request.id, request);
		request.future = GameActivity.threadPool.submit(request);
		return request.id;
	}

	public static void closeRequest(int id) {
		HttpRequest request = taskMap.get(id);
		if (request != null) {
			// Clearing the handle first makes hasClosed true at once and stops the read loop,
			// which checks handle on each pass.
			request.handle = 0;
			try {
				if(request.future != null && !request.future.isCancelled()) request.future.cancel(true);
			}catch(Exception e) {
				
			}
			taskMap.remove(id);
		}
	}

	boolean hasClosed() {
		return handle == 0 || !taskMap.containsKey(id);
	}

	protected void onPostExecute(HttpResponse response) {
		if (!hasClosed()) {
			if (response != null) {
				try {
					InputStream in = response.getEntity().getContent();
					int length = (int) response.getEntity().getContentLength();
					int readed = 0;
					int r;
					if (length <= 0) {
						// Unknown length: read until the end of the stream
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						byte[] buffer = new byte[512];
						while ((readed = in.read(buffer)) > 0) {
							bytes.write(buffer, 0, readed);
						}
						result = bytes.toByteArray();
					} else {
						result = new byte[length];
						// Stops when the declared length is reached, the request is closed, or
						// read returns no more bytes.
						while (readed < length && handle != 0 && (r = in.read(result, readed, length - readed)) > 0) {
							readed += r;
						}
					}
				} catch (Exception e) {
					System.out.println(e.getMessage());
					e.printStackTrace();
					result = null;
				}
			}
			if (!hasClosed())
				GameActivity.I.postAsyncEvent(this);
		}
	}

	/**
	 * Built once and cached from "|"-separated fields; if building throws, UA stays null and is
	 * tried again on the next call.
	 */
	static String getUserAgent() {
		if (UA == null) {
			try {
				UA = "android" +
					 "|" + System.getProperty("os.version") +
					 "|1072" +
					 "|" + Build.CPU_ABI +
					 "|" + Build.MANUFACTURER +
					 "|" + Build.MODEL;
			} catch (Exception e) {

			}
		}
		return UA;
	}
	
	/**
	 * Created once and shared by every client: 8 second connect timeout and 15 second read
	 * timeout.
	 */
	static HttpParams getHttpParams() {
		if(httpParams == null) {
			httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 8000);
			HttpConnectionParams.setSoTimeout(httpParams, 15000);
		}
		return httpParams;
	}

	/**
	 * GET when postParams is null, otherwise a POST with a form body; returns null on any failure.
	 */
	protected HttpResponse doInBackground() {
		HttpUriRequest httpRequest = null;
		if (postParams == null)
			httpRequest = new HttpGet(url);
		else {
			httpRequest = new HttpPost(url);
			try {
				// The dummy host turns postParams into a query string so it can be parsed. For
				// example, "a=1&b=x%20y" becomes (a,"1") and (b,"x y"), which are then re-encoded
				// as a form body. If parsing fails, the request fails and the caller gets null.
				List<NameValuePair> pairs = URLEncodedUtils.parse(new URI("http://a?" + postParams), "utf-8");
				((HttpPost)httpRequest).setEntity(new UrlEncodedFormEntity(pairs, "utf-8")); 
			} catch (Exception e) {
				System.out.println(e.getMessage());
				e.printStackTrace();
				Log.d("HttpRequest", "exception", e);
				return null;
			}
		}
		httpClient = new DefaultHttpClient(getHttpParams());
		HttpResponse httpResponse = null;
		try {
			httpRequest.setHeader("User-Agent", getUserAgent());
			httpResponse = httpClient.execute(httpRequest);
		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			httpResponse = null;
		}
		return httpResponse;
	}

	public void run() {
		HttpResponse resp = doInBackground();
		// A null response still queues the event, with result still null, so native code receives
		// null.
		if(resp != null) onPostExecute(resp);
		else GameActivity.I.postAsyncEvent(this);
		// Each request has its own client; shutting it down closes its connection once the body is read.
		if(httpClient != null) httpClient.getConnectionManager().shutdown();
	}

	/**
	 * Checks again because closeRequest may run between queuing and this call.
	 */
	public void handleAsync() {
		if (!hasClosed()) {
			GameActivity.haxeOnHttpResponse(handle, result);
		}
	}
}
