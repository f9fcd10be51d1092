/*
 * Stand-in for the Google Analytics tracker: it keeps what it is told to report.
 */
package com.google.android.gms.analytics;

public class Tracker {
	public final String trackingId;
	public boolean exceptionReporting, advertisingIdCollection, autoActivityTracking;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void enableExceptionReporting(boolean enable) {
		exceptionReporting = enable;
	}

	public void enableAdvertisingIdCollection(boolean enable) {
		advertisingIdCollection = enable;
	}

	public void enableAutoActivityTracking(boolean enable) {
		autoActivityTracking = enable;
	}
}
