/*
 * Stand-in for the Facebook SDK 3 graph request. The Graph API is not rebuilt: requests are
 * answered from an in-memory graph that a caller fills, by path. A GET gives what is stored at
 * the path, a POST adds its parameters as an entry to the path's "data" and answers with the
 * entry's id, and a path with nothing stored, or a session that is not open, answers with an
 * error. The callback runs on the main thread, as the SDK's does.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphPlace;
import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	public static final Map<String, JSONObject> graph = new ConcurrentHashMap<String, JSONObject>();
	static final AtomicInteger ids = new AtomicInteger();

	final Session session;
	final String graphPath;
	final Bundle parameters;
	final HttpMethod httpMethod;
	final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters == null ? new Bundle() : parameters;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	/**
	 * Place and tags are not kept by this stand-in's graph.
	 */
	public static Request newStatusUpdateRequest(Session session, String message, GraphPlace place,
			List<GraphUser> tags, Callback callback) {
		Bundle parameters = new Bundle();
		parameters.putString("message", message);
		return new Request(session, "me/feed", parameters, HttpMethod.POST, callback);
	}

	public void executeAsync() {
		final Response response = execute();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (callback != null) {
					callback.onCompleted(response);
				}
			}
		});
	}

	Response execute() {
		if (session == null || !session.isOpened()) {
			return new Response(null, new FacebookRequestError("An open session is required"));
		}
		try {
			synchronized (graph) {
				JSONObject stored = graph.get(graphPath);
				if (httpMethod == HttpMethod.POST) {
					if (stored == null) {
						stored = new JSONObject().put("data", new JSONArray());
						graph.put(graphPath, stored);
					}
					JSONObject entry = new JSONObject().put("id", String.valueOf(ids.incrementAndGet()));
					for (String key : parameters.keySet()) {
						entry.put(key, parameters.get(key));
					}
					stored.getJSONArray("data").put(entry);
					return new Response(new JSONObject().put("id", entry.getString("id")), null);
				}
				if (stored == null) {
					return new Response(null, new FacebookRequestError("Unknown path " + graphPath));
				}
				return new Response(stored, null);
			}
		} catch (Exception e) {
			return new Response(null, new FacebookRequestError(e.toString()));
		}
	}
}
