/*
 * Stores the install referrer broadcast, URL-decoded, in a private preferences file and then
 * passes every received intent on to the analytics campaign receiver. getReferrer and setReferrer
 * read and write the same key; getReferrer returns null until a referrer is stored. Errors in
 * either step are swallowed so that one does not stop the other.
 */
package com.dorrovan.digiplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

import java.net.URLDecoder;

public class ReferrerReceiver extends BroadcastReceiver {
	final static String REFKEY = "referrer";
	final static String REFSTORE = "dGRef";
	public static String getReferrer(Context ctx) {
		SharedPreferences preferences = ctx.getSharedPreferences(REFSTORE, Context.MODE_PRIVATE);
		return preferences.getString(REFKEY, null);
	}
	public static void setReferrer(Context ctx, String ref) {
		SharedPreferences preferences = ctx.getSharedPreferences(REFSTORE, Context.MODE_PRIVATE);
		preferences.edit().putString(REFKEY, ref).commit();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// An intent without an action makes getAction return null and throw here; the catch
			// absorbs it, so the analytics forwarding below still runs.
			if(intent != null && intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
				String rawReferrer = intent.getStringExtra("referrer");
				if(rawReferrer != null) {
					String referrer = URLDecoder.decode(rawReferrer, "UTF-8");
					SharedPreferences preferences = context.getSharedPreferences(REFSTORE, Context.MODE_PRIVATE);
					preferences.edit().putString(REFKEY, referrer).commit();
				}
			}
		}catch(Exception e) {
			
		}
        try {
        	CampaignTrackingReceiver ctr = new CampaignTrackingReceiver();
        	ctr.onReceive(context, intent);
        }catch(Exception e) {
        	
        }
    }
}
