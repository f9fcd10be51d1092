/*
 * Stand-in for the Crashlytics SDK, a crash-report service that is not rebuilt here: it keeps
 * what it is given and writes it to the log.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Crashlytics {
	static final String TAG = "Crashlytics";

	public static Context context;
	public static String userIdentifier;
	public static final List<Throwable> loggedExceptions = new CopyOnWriteArrayList<Throwable>();

	public static void start(Context ctx) {
		context = ctx;
		Log.i(TAG, "started for " + ctx.getPackageName());
	}

	public static void setUserIdentifier(String identifier) {
		userIdentifier = identifier;
		Log.i(TAG, "user " + identifier);
	}

	public static void logException(Throwable throwable) {
		loggedExceptions.add(throwable);
		Log.e(TAG, "logged exception", throwable);
	}
}
