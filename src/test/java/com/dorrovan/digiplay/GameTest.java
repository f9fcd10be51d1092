package com.dorrovan.digiplay;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorrovan.okeyextra.MainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import stubs.Gpu;
import stubs.NativeGame;

/**
 * Launches MainActivity as Android does, gives its game view a 480x320 surface through the GL
 * stand-in, and runs frames.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
	ActivityController<MainActivity> controller;
	GameActivity activity;

	@Before
	public void launch() {
		NativeGame.calls.clear();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		Gpu.surface(activity.gameView, 480, 320);
		frame();
	}

	void frame() {
		shadowOf(Looper.getMainLooper()).idle();
		Gpu.frame(activity.gameView);
	}

	List<String> calls(String prefix) {
		List<String> found = new ArrayList<String>();
		for (String call : NativeGame.calls) {
			if (call.startsWith(prefix)) {
				found.add(call);
			}
		}
		return found;
	}

	/**
	 * Waits up to 2 s for Sound's background loads of these ids to finish, found or not.
	 */
	static void awaitLoaded(int... sounds) throws InterruptedException {
		for (int sound : sounds) {
			for (int i = 0; i < 200 && Sound.getSoundPoolId(sound) == -99; i++) {
				Thread.sleep(10);
			}
		}
	}

	/**
	 * Runs frames until the native-game stand-in got a call that starts with prefix, for at most
	 * 10 s, and gives the first such call.
	 */
	String await(String prefix) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			frame();
			if (!calls(prefix).isEmpty()) {
				return calls(prefix).get(0);
			}
		}
		fail("the game got no " + prefix + " in " + NativeGame.calls);
		return null;
	}
}
