/*
 * Runs product queries, purchases and consumption against a BillingStore that the shadowed
 * application binds as the billing service. bind registers the store and hands the app's public
 * key to initializePurchase. buy starts a purchase and feeds the store's checkout result back
 * through onActivityResult. Using one key pair for both store and app gives good signatures, and
 * two different pairs give bad ones.
 */
package com.dorrovan.digiplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import stubs.BillingStore;
import stubs.NativeGame;

/**
 * In-app purchases through the billing stand-in.
 */
public class IAPTest extends GameTest {

	/**
	 * Makes a fresh 1024-bit RSA pair. The store signs with one pair, and the app checks against
	 * the public half of the pair it was given.
	 */
	static KeyPair keys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	/**
	 * Offers one in-app product and one subscription. Idling the main looper lets the bind's
	 * connection callback run, so IAP.service is set before the test calls it.
	 */
	BillingStore bind(KeyPair storeKeys, KeyPair appKeys) throws Exception {
		BillingStore store = new BillingStore(storeKeys);
		store.addProduct("gold", "inapp", "1.00");
		store.addProduct("vip", "subs", "5.00");
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "BillingService"), store);
		GameActivity.initializePurchase(Base64.encodeToString(appKeys.getPublic().getEncoded(), Base64.NO_WRAP));
		shadowOf(Looper.getMainLooper()).idle();
		return store;
	}

	String buy(BillingStore store, String sku) throws Exception {
		NativeGame.calls.clear();
		GameActivity.makePurchase(sku);
		// The buy intent must use IAP.REQUEST_CODE, because handleActivityResult ignores any other
		// request code.
		assertEquals(IAP.REQUEST_CODE, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		activity.onActivityResult(IAP.REQUEST_CODE, Activity.RESULT_OK, store.checkout());
		return await("haxeOnIAP");
	}

	@Test
	public void productsPurchasesAndConsumption() throws Exception {
		// With the service unbound, the product query fails and reports the ids it was asked for.
		IAP.destroyService(activity);
		GameActivity.getProductList("gold");
		assertEquals("haxeOnIAP(1, false, gold)", await("haxeOnIAP"));

		KeyPair keys = keys();
		BillingStore store = bind(keys, keys);
		NativeGame.calls.clear();
		GameActivity.getProductList("gold,vip,none");
		String gold = await("haxeOnIAP(0, false");
		// substring(19, ...) cuts off "haxeOnIAP(0, false," (19 characters) and the closing
		// parenthesis. The leading space that remains is skipped by JSONObject.
		assertEquals("gold", new JSONObject(gold.substring(19, gold.length() - 1)).getString("productId"));
		assertTrue(await("haxeOnIAP(0, true").contains("\"productId\":\"vip\""));

		// Before pay, the checkout carries no purchase data, so the buy fails with null. After
		// pay, it succeeds with the signed purchase JSON.
		assertEquals("haxeOnIAP(3, false, null)", buy(store, "gold"));
		store.pay("gold");
		String purchase = buy(store, "gold");
		assertTrue(purchase, purchase.startsWith("haxeOnIAP(2, false, {") && purchase.contains("\"productId\":\"gold\""));

		NativeGame.calls.clear();
		GameActivity.consumePurchase("gold");
		// Consuming reports the same purchase data under code 4. A second consume finds nothing
		// owned and reports the product id under code 5.
		assertEquals(purchase.replace("haxeOnIAP(2,", "haxeOnIAP(4,"), await("haxeOnIAP"));
		NativeGame.calls.clear();
		GameActivity.consumePurchase("gold");
		assertEquals("haxeOnIAP(5, false, gold)", await("haxeOnIAP"));
	}

	@Test
	public void aPurchaseWithABadSignatureFails() throws Exception {
		// The store signs with one pair while the app holds another, so verify fails and the
		// purchase is reported as failed along with its data.
		BillingStore store = bind(keys(), keys());
		store.pay("gold");
		assertTrue(buy(store, "gold").startsWith("haxeOnIAP(3, false, {"));
	}
}
