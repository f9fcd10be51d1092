/*
 * Exercises game input: the order of work within a frame, the limit of touches per frame, pause
 * and resume, typed keys and the back button. Events go in through postAsyncEvent or through touch
 * and key dispatch on the views. The tests check the native calls recorded in NativeGame.calls and
 * the shadowed keyboard and media state.
 */
package com.dorrovan.digiplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;

import stubs.NativeGame;

/**
 * Pause and resume, touch, typing into the game, and the back button.
 */
public class GameViewTest extends GameTest {

	/**
	 * Queues a keyboard event of kind 9 carrying the given code, so its place among the frame's
	 * other calls can be seen.
	 */
	void post(final int code) {
		activity.postAsyncEvent(new AsyncEvent() {
			public void handleAsync() {
				GameActivity.haxeOnKeyboard(9, code);
			}
		});
	}

	/**
	 * Dispatches a single-pointer touch at (x, y) with no meta state, timed now.
	 */
	void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		activity.gameView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void aFrameRunsQueuedEventsThenTouchesThenPoll() {
		// Clears the launch frame's calls first. Although the touch comes between the two posts,
		// both posted events run first, then the touch, then the poll.
		NativeGame.calls.clear();
		post(1);
		touch(MotionEvent.ACTION_DOWN, 10, 20);
		post(2);
		frame();
		assertEquals(Arrays.asList("haxeOnKeyboard(9, 1)", "haxeOnKeyboard(9, 2)",
				"haxeOnPointerDown(10.0, 20.0)", "haxeOnPoll(false)"), NativeGame.calls);
	}

	@Test
	public void touchesReachTheGameInOrderAtMost16AFrame() {
		// Eighteen touches are sent. The down and the moves for i = 0 to 14 fill the first frame's
		// 16, so the 16th call is the move at 14. The next frame gets the move at 15 and the up.
		touch(MotionEvent.ACTION_DOWN, 1, 2);
		for (int i = 0; i < 16; i++) {
			touch(MotionEvent.ACTION_MOVE, i, 3);
		}
		touch(MotionEvent.ACTION_UP, 4, 5);
		frame();
		assertEquals("haxeOnPointerDown(1.0, 2.0)", calls("haxeOnPointer").get(0));
		assertEquals(16, calls("haxeOnPointer").size());
		assertEquals("haxeOnPointerMove(14.0, 3.0)", calls("haxeOnPointer").get(15));
		frame();
		assertEquals(Arrays.asList("haxeOnPointerMove(15.0, 3.0)", "haxeOnPointerUp(4.0, 5.0)"),
				calls("haxeOnPointer").subList(16, 18));
	}

	@Test
	public void pausingStopsSoundAndKeyboardAndSendsEventsAtOnce() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		GameActivity.playMusic("sfx/click.wav", true);
		int sound = GameActivity.loadSound("sfx/click");
		awaitLoaded(sound);
		assertNotEquals(-1, GameActivity.playSound(sound));
		GameActivity.setKeyboard(true);
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		assertTrue(shadowOf(imm).isSoftInputVisible());

		// Pausing hides the soft keyboard and stops the music. haxeOnPause and the event posted
		// after it reach the game without a frame, and sounds cannot play while paused.
		controller.pause();
		assertFalse(shadowOf(imm).isSoftInputVisible());
		assertFalse(Sound.mediaPlayer.isPlaying());
		assertEquals("haxeOnPause()", calls("haxeOnPause").get(0));
		post(7);
		assertEquals(1, calls("haxeOnKeyboard(9, 7)").size());
		assertEquals(-1, GameActivity.playSound(sound));

		// Resuming restarts the music at once, but haxeOnResume waits for the next frame.
		controller.resume();
		assertTrue(Sound.mediaPlayer.isPlaying());
		assertTrue(calls("haxeOnResume").isEmpty());
		frame();
		assertEquals(1, calls("haxeOnResume").size());
		assertNotEquals(-1, GameActivity.playSound(sound));
	}

	@Test
	public void typedKeysReachTheGame() {
		// The letters h and i arrive as their character codes 104 and 105, delete as 8 and Done as
		// 10, all as kind 1 on the next frame.
		GameActivity.setKeyboard(true);
		activity.inputText.append("hi");
		activity.inputText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		activity.inputText.onEditorAction(EditorInfo.IME_ACTION_DONE);
		frame();
		assertEquals(Arrays.asList("haxeOnKeyboard(1, 104)", "haxeOnKeyboard(1, 105)", "haxeOnKeyboard(1, 8)",
				"haxeOnKeyboard(1, 10)"), calls("haxeOnKeyboard"));
		GameActivity.setKeyboard(false);
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void backIsCaughtForTheGameOrFinishes() {
		// While back is caught, it reaches the game on the next frame and the activity stays open.
		// Once released, back finishes the activity.
		GameActivity.catchBackButton(true);
		activity.onBackPressed();
		frame();
		assertEquals(1, calls("haxeOnBackPressed").size());
		assertFalse(activity.isFinishing());
		GameActivity.catchBackButton(false);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
