package com.dorrovan.digiplay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Bridges Google Play's in-app billing service, version 3, to haxe: results go out through
 * GameActivity.haxeOnIAP with the STATUS_ codes below, posted with postAsyncEvent. With no
 * billing service bound, a call reports its failure.
 */
public class IAP {
	final static String TAG = "IAP";

	/**
	 * These ids are passed as status to haxeOnIAP, so they must stay in step with what the native
	 * receiver expects.
	 */
	static final int STATUS_PRODUCT_INFO         = 0;
	static final int STATUS_PRODUCT_INFO_FAILED  = 1;
	static final int STATUS_PURCHASED            = 2;
	static final int STATUS_PURCHASE_FAILED      = 3;
	static final int STATUS_CONSUMED             = 4;
	static final int STATUS_CONSUME_FAILED       = 5;

	/**
	 * Request code of the buy intent; handleActivityResult ignores the results of any other.
	 */
	static final int REQUEST_CODE = 10021;
	static final int API_VERSION = 3;
	static final String TYPE_INAPP = "inapp";
	static final String TYPE_SUBS = "subs";

	static volatile IInAppBillingService service;
	static boolean bound;
	/**
	 * The app's base64 RSA public key, against which each purchase's signature is checked.
	 */
	static String publicKey;
	/**
	 * Product ids that getProductInfo found to be subscriptions; makePurchase buys them as such.
	 */
	static final Set<String> subscriptions = Collections.synchronizedSet(new HashSet<String>());

	static final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = IInAppBillingService.Stub.asInterface(binder);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	public static void initializeIAP(String key) {
		publicKey = key;
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		try {
			bound = GameActivity.I.getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			Log.e(TAG, "bindService", e);
		}
	}

	public static void destroyService(GameActivity activity) {
		if (bound) {
			bound = false;
			try {
				activity.getApplicationContext().unbindService(connection);
			} catch (Exception e) {
			}
		}
		service = null;
	}

	static void post(final int status, final boolean isSubscription, final String productInfo) {
		GameActivity.I.postAsyncEvent(new AsyncEvent() {
			@Override
			public void handleAsync() {
				GameActivity.haxeOnIAP(status, isSubscription, productInfo);
			}
		});
	}

	/**
	 * Each product found, in-app or subscription, reaches haxe as its JSON details. On any failure
	 * the requested ids are reported instead.
	 */
	public static void getProductInfo(final String productIds) {
		GameActivity.threadPool.execute(new Runnable() {
			public void run() {
				try {
					Bundle skus = new Bundle();
					skus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(Arrays.asList(productIds.split(","))));
					for (String type : new String[] { TYPE_INAPP, TYPE_SUBS }) {
						Bundle details = service.getSkuDetails(API_VERSION, GameActivity.I.getPackageName(), type, skus);
						if (details.getInt("RESPONSE_CODE") != 0) {
							throw new Exception("RESPONSE_CODE " + details.getInt("RESPONSE_CODE"));
						}
						boolean isSubscription = type.equals(TYPE_SUBS);
						for (String json : details.getStringArrayList("DETAILS_LIST")) {
							if (isSubscription) {
								subscriptions.add(new JSONObject(json).getString("productId"));
							}
							post(STATUS_PRODUCT_INFO, isSubscription, json);
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "getProductInfo", e);
					post(STATUS_PRODUCT_INFO_FAILED, false, productIds);
				}
			}
		});
	}

	/**
	 * Starts the store's buy intent; its result comes back through handleActivityResult.
	 */
	public static void makePurchase(final String productId) {
		GameActivity.I.runOnUiThread(new Runnable() {
			public void run() {
				boolean isSubscription = subscriptions.contains(productId);
				try {
					Bundle buy = service.getBuyIntent(API_VERSION, GameActivity.I.getPackageName(), productId,
							isSubscription ? TYPE_SUBS : TYPE_INAPP, "");
					if (buy.getInt("RESPONSE_CODE") != 0) {
						throw new Exception("RESPONSE_CODE " + buy.getInt("RESPONSE_CODE"));
					}
					PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
					GameActivity.I.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE,
							new Intent(), 0, 0, 0);
				} catch (Exception e) {
					Log.e(TAG, "makePurchase", e);
					post(STATUS_PURCHASE_FAILED, isSubscription, productId);
				}
			}
		});
	}

	/**
	 * A purchase is reported only when the store answered OK and its signature is good.
	 */
	public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE) {
			return;
		}
		String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
		int responseCode = data == null ? -1 : data.getIntExtra("RESPONSE_CODE", 0);
		boolean isSubscription = false;
		try {
			isSubscription = subscriptions.contains(new JSONObject(purchaseData).getString("productId"));
		} catch (Exception e) {
		}
		if (resultCode == Activity.RESULT_OK && responseCode == 0 && verify(purchaseData, signature)) {
			post(STATUS_PURCHASED, isSubscription, purchaseData);
		} else {
			post(STATUS_PURCHASE_FAILED, isSubscription, purchaseData);
		}
	}

	/**
	 * Consumes the owned, correctly signed in-app purchase of the product.
	 */
	public static void consumePurchase(final String productId) {
		GameActivity.threadPool.execute(new Runnable() {
			public void run() {
				String purchaseData = productId;
				try {
					String packageName = GameActivity.I.getPackageName();
					Bundle owned = service.getPurchases(API_VERSION, packageName, TYPE_INAPP, null);
					ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					for (int i = 0; i < data.size(); i++) {
						JSONObject purchase = new JSONObject(data.get(i));
						if (productId.equals(purchase.getString("productId")) && verify(data.get(i), signatures.get(i))) {
							purchaseData = data.get(i);
							if (service.consumePurchase(API_VERSION, packageName, purchase.getString("purchaseToken")) == 0) {
								post(STATUS_CONSUMED, false, purchaseData);
								return;
							}
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "consumePurchase", e);
				}
				post(STATUS_CONSUME_FAILED, false, purchaseData);
			}
		});
	}

	/**
	 * SHA1withRSA over the purchase data, as the store signs it. Any failure counts as a bad
	 * signature.
	 */
	static boolean verify(String signedData, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}
}
