/*
 * Stand-in for the Facebook SDK 3 session. The sign-in service is not rebuilt: opening the
 * session, or asking for new permissions, is granted as a user who accepts would grant it, with
 * an access token made when it opens. Each state change reaches the session's callbacks and the
 * request's callback on the main thread, as the SDK posts them.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		StatusCallback callback;
		List<String> permissions = Collections.emptyList();

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		public OpenRequest setPermissions(String... permissions) {
			this.permissions = Arrays.asList(permissions);
			return this;
		}
	}

	public static class NewPermissionsRequest {
		final List<String> permissions;
		StatusCallback callback;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}

		public NewPermissionsRequest(Activity activity, String... permissions) {
			this(activity, Arrays.asList(permissions));
		}

		public NewPermissionsRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	static final String KEY_STATE = "com.facebook.Session.state";
	static final String KEY_TOKEN = "com.facebook.Session.token";
	static final String KEY_PERMISSIONS = "com.facebook.Session.permissions";

	static volatile Session activeSession;

	final Handler handler = new Handler(Looper.getMainLooper());
	final List<StatusCallback> callbacks = new CopyOnWriteArrayList<StatusCallback>();
	final List<String> permissions = new CopyOnWriteArrayList<String>();
	volatile SessionState state = SessionState.CREATED;
	volatile String accessToken;

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * allowLoginUI is ignored, and the new session always opens at once; in the SDK, with the flag
	 * false, a session opens only from a cached token.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		bundle.putString(KEY_STATE, session.state.name());
		bundle.putString(KEY_TOKEN, session.accessToken);
		bundle.putStringArrayList(KEY_PERMISSIONS, new ArrayList<String>(session.permissions));
	}

	/**
	 * Null when the bundle holds no saved session. This stand-in keeps no token cache.
	 */
	public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback,
			Bundle bundle) {
		if (bundle.getString(KEY_STATE) == null) {
			return null;
		}
		Session session = new Session(context);
		session.state = SessionState.valueOf(bundle.getString(KEY_STATE));
		session.accessToken = bundle.getString(KEY_TOKEN);
		session.permissions.addAll(bundle.getStringArrayList(KEY_PERMISSIONS));
		session.addCallback(callback);
		return session;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public List<String> getPermissions() {
		return Collections.unmodifiableList(new ArrayList<String>(permissions));
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	/**
	 * This stub grants the requested permissions and reaches OPENED synchronously, with no sign-in
	 * screen, unlike the SDK, which stays OPENING until the sign-in activity returns through
	 * onActivityResult. The callbacks are still posted to the main thread.
	 */
	public void openForRead(OpenRequest request) {
		if (isOpened() || isClosed()) {
			throw new UnsupportedOperationException("Cannot open a session that is " + state);
		}
		addCallback(request.callback);
		changeState(SessionState.OPENING, null);
		permissions.addAll(request.permissions);
		accessToken = "token-" + UUID.randomUUID();
		changeState(SessionState.OPENED, null);
	}

	public void requestNewReadPermissions(NewPermissionsRequest request) {
		grant(request);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		grant(request);
	}

	void grant(NewPermissionsRequest request) {
		if (!isOpened()) {
			throw new UnsupportedOperationException("New permissions need an open session, not " + state);
		}
		for (String p : request.permissions) {
			if (!permissions.contains(p)) {
				permissions.add(p);
			}
		}
		accessToken = "token-" + UUID.randomUUID();
		changeState(SessionState.OPENED_TOKEN_UPDATED, request.callback);
	}

	/**
	 * This stand-in starts no sign-in activity, so no result is its own.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		permissions.clear();
		changeState(SessionState.CLOSED, null);
	}

	void changeState(final SessionState newState, StatusCallback requestCallback) {
		state = newState;
		final List<StatusCallback> targets = new ArrayList<StatusCallback>(callbacks);
		if (requestCallback != null && !targets.contains(requestCallback)) {
			targets.add(requestCallback);
		}
		handler.post(new Runnable() {
			public void run() {
				for (StatusCallback callback : targets) {
					callback.call(Session.this, newState, null);
				}
			}
		});
	}
}
