/*
 * Stand-in for the store's side of Google Play's in-app billing service, version 3, for runs
 * under Robolectric. It answers unpaid: it knows no products, owns nothing and lets no purchase
 * through, unless a test's own call gives it products or pays for one; what it then returns it
 * signs with the key pair that the test hands it. Nothing binds it but a test's own call.
 */
package stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BillingStore extends IInAppBillingService.Stub {
	static final int OK = 0, USER_CANCELED = 1, ITEM_UNAVAILABLE = 4, ITEM_NOT_OWNED = 8;

	final KeyPair keys;
	final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
	final Set<String> paid = new HashSet<String>();
	/** purchase token to {product id, purchase data, signature} */
	final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	String checkoutSku, checkoutPackage;

	public BillingStore(KeyPair keys) {
		this.keys = keys;
	}

	public synchronized void addProduct(String sku, String type, String price) throws Exception {
		products.put(sku, new JSONObject().put("productId", sku).put("type", type).put("price", price));
	}

	public synchronized void pay(String sku) {
		paid.add(sku);
	}

	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			JSONObject product = products.get(sku);
			if (product != null && type.equals(product.optString("type"))) {
				details.add(product.toString());
			}
		}
		Bundle result = response(OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		if (!products.containsKey(sku)) {
			return response(ITEM_UNAVAILABLE);
		}
		checkoutSku = sku;
		checkoutPackage = packageName;
		Intent checkout = new Intent("stubs.BillingStore.CHECKOUT").putExtra("sku", sku);
		Bundle result = response(OK);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
				checkout, PendingIntent.FLAG_IMMUTABLE));
		return result;
	}

	/**
	 * The result that the store's checkout screen gives for the product last asked for: paid, the
	 * signed purchase, which is then owned; unpaid, canceled by the user.
	 */
	public synchronized Intent checkout() throws Exception {
		Intent result = new Intent();
		if (checkoutSku == null || !paid.remove(checkoutSku)) {
			return result.putExtra("RESPONSE_CODE", USER_CANCELED);
		}
		String token = UUID.randomUUID().toString();
		String data = new JSONObject().put("orderId", "order-" + token).put("packageName", checkoutPackage)
				.put("productId", checkoutSku).put("purchaseTime", System.currentTimeMillis())
				.put("purchaseState", 0).put("purchaseToken", token).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(data.getBytes("UTF-8"));
		String signature = Base64.getEncoder().encodeToString(signer.sign());
		owned.put(token, new String[] { checkoutSku, data, signature });
		return result.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", data)
				.putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
			String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(),
				signatures = new ArrayList<String>();
		for (String[] purchase : owned.values()) {
			if (type.equals(products.get(purchase[0]).optString("type"))) {
				skus.add(purchase[0]);
				data.add(purchase[1]);
				signatures.add(purchase[2]);
			}
		}
		Bundle result = response(OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return result;
	}

	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) == null ? ITEM_NOT_OWNED : OK;
	}

	static Bundle response(int code) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", code);
		return result;
	}
}
