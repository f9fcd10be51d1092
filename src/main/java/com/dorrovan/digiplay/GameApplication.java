/*
 * Application subclass that sets up a Google Analytics tracker when the process starts and tracks
 * soft keyboard visibility. The analytics objects are public static fields shared with other
 * classes and stay null if setup throws. showKeyboard and hideKeyboard both toggle the input
 * method, using keyboardVisible to skip repeated toggles; setKeyboard corrects the flag when
 * visibility changed elsewhere.
 */
package com.dorrovan.digiplay;

import android.app.Application;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class GameApplication extends Application {
	public static GoogleAnalytics ga;
	public static Tracker gaTracker;
	
	private InputMethodManager imm;
	boolean keyboardVisible = false;

	@Override
	public void onCreate() {
		super.onCreate();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		try {
			ga = GoogleAnalytics.getInstance(this);
		    // Hits are queued locally and dispatched every 1800 seconds.
		    ga.setLocalDispatchPeriod(1800); 
	
		    gaTracker = ga.newTracker("UA-XXXXXXXX-X");
		    gaTracker.enableExceptionReporting(true);
		    gaTracker.enableAdvertisingIdCollection(true);
		    gaTracker.enableAutoActivityTracking(true);
		}catch(Exception e) {
			
		}
	}

	public void showKeyboard() {
		if (!keyboardVisible) {
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			keyboardVisible = true;
		}
	}

	public void hideKeyboard() {
		if (keyboardVisible) {
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			keyboardVisible = false;
		}
	}

	public void setKeyboard(boolean visible) {
		keyboardVisible = visible;
	}
}
