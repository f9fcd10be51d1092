/*
 * Stand-in for Google Analytics' campaign receiver: it takes the campaign referrer of an
 * INSTALL_REFERRER broadcast and keeps it.
 */
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {
	public static volatile String campaign;

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction()) && referrer != null) {
			campaign = referrer;
			Log.i("CampaignTracking", "campaign " + referrer);
		}
	}
}
