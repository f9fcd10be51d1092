/*
 * Drives the Facebook bridge through sign-in, both friend lists, an app request, the publish
 * permission, a post, the like button and sign-out. Each step checks the haxeOnEvent code and
 * payload it sends to the game. Graph responses are set up front in Request.graph by path, and the
 * published message is read back from the same map.
 */
package com.dorrovan.digiplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.Request;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;

/**
 * Facebook sign-in, friend lists, app requests, publishing and the like button.
 */
public class FacebookTest extends GameTest {

	/**
	 * Runs three rounds of main-looper idle plus a frame. This lets a callback that posts another
	 * callback, and the events those callbacks queue for the game, all be delivered.
	 */
	void settle() {
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			frame();
		}
	}

	@Test
	public void facebookCallsReachTheGame() throws Exception {
		Request.graph.put("me/friends", new JSONObject("{\"data\":[{\"name\":\"Ayse\"}]}"));
		Request.graph.put("me/invitable_friends", new JSONObject("{\"data\":[{\"name\":\"Can\"}]}"));
		// Logging out first gives a known closed state, so login reports code 0 three times:
		// CLOSED, OPENING, then OPENED.
		Facebook.logout();
		Facebook.login("email");
		settle();
		assertEquals(Arrays.asList("haxeOnEvent(0, CLOSED)", "haxeOnEvent(0, OPENING)", "haxeOnEvent(0, OPENED)"),
				calls("haxeOnEvent"));
		assertNotNull(Facebook.getAccessToken());

		// Invitable friends arrive as code 1 and in-app friends as code 5, each carrying the data
		// array stored for its graph path.
		Facebook.getInvitableFriendList();
		settle();
		assertEquals("haxeOnEvent(1, [{\"name\":\"Can\"}])", await("haxeOnEvent(1"));
		Facebook.getInAppFriendList();
		assertEquals("haxeOnEvent(5, [{\"name\":\"Ayse\"}])", await("haxeOnEvent(5"));

		// Code 2 reports the request, code 3 the publish permission, and code 4 the post, carrying
		// the id passed as performPublish's second argument.
		Facebook.sendApplicationRequest("1001", "Play", "Join my table");
		assertEquals("haxeOnEvent(2, success)", await("haxeOnEvent(2"));

		Facebook.checkPublishPermission();
		assertEquals("haxeOnEvent(3, ACCEPT)", await("haxeOnEvent(3"));
		Facebook.performPublish("I won!", "win-7");
		assertEquals("haxeOnEvent(4, win-7)", await("haxeOnEvent(4"));
		assertEquals("I won!", Request.graph.get("me/feed").getJSONArray("data").getJSONObject(0).getString("message"));

		// The like button is placed by its left and top margins in the root layout.
		Facebook.createLikeButton(30, 40, "https://example.com/page");
		assertEquals(View.VISIBLE, activity.likeButton.getVisibility());
		assertEquals("https://example.com/page", activity.likeButton.objectId);
		assertEquals(30, ((RelativeLayout.LayoutParams) activity.likeButton.getLayoutParams()).leftMargin);
		assertEquals(40, ((RelativeLayout.LayoutParams) activity.likeButton.getLayoutParams()).topMargin);
		Facebook.removeLikeButton();
		assertEquals(View.GONE, activity.likeButton.getVisibility());

		Facebook.logout();
		assertNull(Facebook.getAccessToken());
		// Codes 1 and 3 each reached the game only once, even though settle and await ran many
		// frames.
		assertTrue(calls("haxeOnEvent(1").size() == 1 && calls("haxeOnEvent(3").size() == 1);
	}
}
