/*
 * Checks what launching MainActivity sets up: the root layout's children, the single-line input
 * field, the hidden like button, the analytics tracker, the crash reporter's context and a created
 * Facebook session. It then checks the native calls made by the launch frame, and shows that
 * posted events wait for later frames.
 */
package com.dorrovan.digiplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.facebook.Session;
import com.facebook.SessionState;

import org.junit.Test;

import java.util.Arrays;

import stubs.NativeGame;

/**
 * The README's start: launching the app and its first frames.
 */
public class LaunchTest extends GameTest {

	@Test
	public void launchSetsUpTheGameAndItsFirstFrame() {
		// The root holds the input field first, the game view second and the like button third.
		assertSame(activity.gameView, activity.rootContainer.getChildAt(1));
		assertSame(activity.inputText, activity.rootContainer.getChildAt(0));
		assertEquals(1, activity.inputText.getMaxLines());
		assertSame(activity.likeButton, activity.rootContainer.getChildAt(2));
		assertEquals(View.GONE, activity.likeButton.getVisibility());
		assertTrue(GameApplication.gaTracker != null && GameApplication.gaTracker.autoActivityTracking);
		assertSame(activity, Crashlytics.context);
		assertEquals(SessionState.CREATED, Session.getActiveSession().getState());

		// Events posted now do not reach the game until a frame runs, so the call list still ends
		// at the launch frame's single poll.
		activity.postAsyncEvent(new AsyncEvent() {
			public void handleAsync() {
				GameActivity.haxeOnKeyboard(1, 65);
			}
		});
		activity.postAsyncEvent(new AsyncEvent() {
			public void handleAsync() {
				GameActivity.haxeOnKeyboard(1, 66);
			}
		});
		// haxeOnInit gets true because GameView asks to keep its EGL context over a pause.
		assertEquals(Arrays.asList("haxeOnInit(true)", "haxeOnResize(480, 320)",
				"haxeOnGCMNotification(null, null)", "haxeOnPoll(false)"), NativeGame.calls);
		// The first frame runs both events in posting order before its poll. The second frame has
		// only a poll.
		frame();
		frame();
		for (String call : NativeGame.calls) {
			System.out.println("native game got " + call);
		}
		assertEquals(Arrays.asList("haxeOnInit(true)", "haxeOnResize(480, 320)",
				"haxeOnGCMNotification(null, null)", "haxeOnPoll(false)", "haxeOnKeyboard(1, 65)",
				"haxeOnKeyboard(1, 66)", "haxeOnPoll(false)", "haxeOnPoll(false)"), NativeGame.calls);
	}
}
