/*
 * Stand-in for the Facebook SDK 3 settings.
 */
package com.facebook;

import android.content.Context;

public class Settings {
	static volatile Context applicationContext;

	public static void sdkInitialize(Context context) {
		applicationContext = context.getApplicationContext();
	}
}
