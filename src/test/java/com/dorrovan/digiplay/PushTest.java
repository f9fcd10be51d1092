/*
 * Checks GCMService under Robolectric in four areas: the registration ids reported to the game,
 * notifications built from push messages, notifications from displayLocalNotification, and a tap
 * on a notification reaching the game. Push messages reach the service as RECEIVE intents that
 * deliver builds. Images named in messages come from a local HTTP server. Posted notifications are
 * read back from the shadow NotificationManager.
 */
package com.dorrovan.digiplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrovan.okeyextra.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.NativeGame;

/**
 * Push registration, notifications from push messages and the game, and tapping them.
 */
public class PushTest extends GameTest {

	@Test
	public void registrationIdIsMadeThenReusedUntilAnUpdate() throws Exception {
		// The expected id pairs the package name with the sender id passed to start.
		GCMService.start("1234");
		assertEquals("haxeOnGCMCallback(com.dorrovan.okeyextra:1234)", await("haxeOnGCMCallback"));
		NativeGame.calls.clear();
		// A second start with another sender id still reports the stored id for 1234.
		GCMService.start("999");
		assertEquals("haxeOnGCMCallback(com.dorrovan.okeyextra:1234)", await("haxeOnGCMCallback"));
		NativeGame.calls.clear();
		// A stored GCM_APP_VERSION of 0 no longer matches the app, so start makes a new id for
		// 999.
		GameActivity.getSharedPreferences().edit().putInt("GCM_APP_VERSION", 0).commit();
		GCMService.start("999");
		assertEquals("haxeOnGCMCallback(com.dorrovan.okeyextra:999)", await("haxeOnGCMCallback"));
	}

	/**
	 * The extras are key and value pairs; an odd count throws at extras[i + 1].
	 */
	void deliver(String... extras) {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "1234");
		for (int i = 0; i < extras.length; i += 2) {
			message.putExtra(extras[i], extras[i + 1]);
		}
		// Creates the service and calls onStartCommand with the message, flags 0 and start id 1.
		Robolectric.buildService(GCMService.class, message).create().startCommand(0, 1);
	}

	@Test
	public void notificationsArePostedAndTapsReachTheGame() throws Exception {
		// The server answers every path with this PNG, so any image URL in a message loads.
		final byte[] png = GameActivity.getResource("digiplay_extensions/close_xhdpi.png");
		HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		images.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				exchange.sendResponseHeaders(200, png.length);
				exchange.getResponseBody().write(png);
				exchange.close();
			}
		});
		images.start();
		String image = "http://127.0.0.1:" + images.getAddress().getPort() + "/a.png";
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted;
		try {
			deliver("title", "Your turn", "message", "Table 4 waits", "subtitle", "Okey", "icon", image,
					"id", "n1", "action", "open");
			// isCustom "2" selects the custom layout, with customIcon and bg as its images.
			deliver("isCustom", "2", "title", "Bonus", "message", "Free chips", "customIcon", image, "bg", image,
					"id", "n2", "action", "shop");
			GCMService.displayLocalNotification("Daily", "Come back", false, true);
			posted = shadowOf(manager).getAllNotifications();
			// Notifications with images may be posted later, so this polls up to 1000 times at 10
			// ms each, about 10 s in all. It idles the main looper on each pass and stops once
			// three notifications are there.
			for (int i = 0; i < 1000 && posted.size() < 3; i++, posted = shadowOf(manager).getAllNotifications()) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
		} finally {
			images.stop(0);
		}
		assertEquals(3, posted.size());
		Map<String, Notification> byText = new HashMap<String, Notification>();
		for (Notification n : posted) {
			// The custom notification sets no EXTRA_TEXT, and String.valueOf of null is "null",
			// which is the key read at 203.
			byText.put(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)), n);
		}
		Notification standard = byText.get("Table 4 waits");
		assertEquals("Your turn", standard.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Okey", standard.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
		assertNotNull(standard.getLargeIcon());
		assertEquals("Daily", byText.get("Come back").extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		Notification custom = byText.get("null");
		assertEquals(R.drawable.ntf_small_icon, custom.icon);
		// The custom notification's texts and images live in its RemoteViews, which are inflated
		// here so they can be read.
		View view = custom.contentView.apply(activity, new FrameLayout(activity));
		assertEquals("Bonus", ((TextView) view.findViewById(R.id.notification_title)).getText().toString());
		assertEquals("Free chips", ((TextView) view.findViewById(R.id.notification_text)).getText().toString());
		assertNotNull(((ImageView) view.findViewById(R.id.notification_icon)).getDrawable());
		assertNotNull(((ImageView) view.findViewById(R.id.notification_bg)).getDrawable());

		// These custom notifications have no images; one has non-ASCII text and one has sound, and
		// both must still show their title and text.
		deliver("isCustom", "2", "title", "Yeni masa açıldı", "message", "Masa 7");
		deliver("isCustom", "2", "title", "Sesli", "message", "Masa 9", "sound", "1");
		List<String> customTexts = new ArrayList<String>();
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			// Only notifications with the custom_notification layout are read, since the others
			// have no such views.
			if (n.contentView != null && n.contentView.getLayoutId() == R.layout.custom_notification) {
				view = n.contentView.apply(activity, new FrameLayout(activity));
				customTexts.add(((TextView) view.findViewById(R.id.notification_title)).getText() + ": "
						+ ((TextView) view.findViewById(R.id.notification_text)).getText());
			}
		}
		assertTrue(customTexts.contains("Yeni masa açıldı: Masa 7"));
		assertTrue(customTexts.contains("Sesli: Masa 9"));

		// Feeds the tap's saved intent to the activity as a new intent; the game then receives the
		// message's id and action.
		controller.newIntent(shadowOf(standard.contentIntent).getSavedIntent());
		assertEquals("haxeOnGCMNotification(n1, open)", await("haxeOnGCMNotification(n1"));
	}
}
