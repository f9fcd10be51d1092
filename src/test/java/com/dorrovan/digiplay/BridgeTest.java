/*
 * Checks the GameActivity bridge calls that work without an outside service: the text entry
 * screen, asset bytes, textures, sounds and music, storage, device facts, the loading dialog and
 * intents started for other apps. Each test calls a static GameActivity method as the game would.
 * It then checks either Robolectric's shadowed Android state or the native calls that
 * NativeGame.calls recorded since GameTest launched the activity. A test that changes the default
 * Locale sets it back, so later tests see the usual one.
 */
package com.dorrovan.digiplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.dorrovan.okeyextra.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import stubs.Gpu;

/**
 * The bridge calls that need no outside service.
 */
public class BridgeTest extends GameTest {

	/**
	 * Builds the input screen from the intent GameActivity last started for a result, and takes it
	 * through create, start and resume, because Robolectric does not launch a started activity by
	 * itself.
	 */
	ActivityController<DigiplayInputActivity> openInputScreen() {
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(DigiplayInputActivity.class, intent).setup();
	}

	@Test
	public void textEntryScreenSendsItsTextOrKeepsIt() {
		// The first toggle starts the input screen and marks the keyboard visible. After the
		// screen is closed with text still typed, a second toggle must leave the keyboard marked
		// closed.
		GameActivity.toggleKeyboard();
		ActivityController<DigiplayInputActivity> input = openInputScreen();
		TextView field = (TextView) input.get().findViewById(R.id.digiplayTextField);
		assertTrue(((GameApplication) activity.getApplication()).keyboardVisible);
		field.setText("half typed");
		input.pause().stop().destroy();
		GameActivity.toggleKeyboard();
		assertFalse(GameActivity.isKeyboardOpen);

		// Reopened, the screen shows the text left last time. Done then sends the new text to the
		// game once and finishes the screen, and after destroy the kept text is empty.
		GameActivity.setKeyboardActivity(true);
		input = openInputScreen();
		field = (TextView) input.get().findViewById(R.id.digiplayTextField);
		assertEquals("half typed", field.getText().toString());
		field.setText("hello");
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(Arrays.asList("haxeOnKeyboardInput(hello)"), calls("haxeOnKeyboardInput"));
		assertTrue(input.get().isFinishing());
		input.pause().stop().destroy();
		assertEquals("", DigiplayInputActivity.lastText);
	}

	@Test
	public void getResourceGivesAnAssetsBytesOrNull() throws Exception {
		// The bytes are compared with the file read through a relative path, so the test must run
		// with the module directory as its working directory.
		assertArrayEquals(Files.readAllBytes(new File("src/main/assets/digiplay_extensions/close_mdpi.png").toPath()),
				GameActivity.getResource("digiplay_extensions/close_mdpi.png"));
		assertNull(GameActivity.getResource("digiplay_extensions/none.png"));
	}

	@Test
	public void texturesAreMadeOnTheGlThread() throws Exception {
		// Makes undecodable bytes fail to decode, so the three bytes given to id 5 report zeros.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		final byte[] png = GameActivity.getResource("digiplay_extensions/close_hdpi.png");
		// The loads run inside Gpu.onGlThread because completing a texture reads GameView.gl, the
		// GL of the current surface.
		Gpu.onGlThread(activity.gameView, new Runnable() {
			public void run() {
				GameActivity.loadTexture(1, "digiplay_extensions/close_ldpi.png");
				// The expected list has no entry for id 2, so a remote address gives no completion
				// call during this test.
				GameActivity.loadTexture(2, "https://example.com/a.png");
				GameActivity.loadTexture(3, "digiplay_extensions/none.png");
				GameActivity.decodeTexture(4, png);
				GameActivity.decodeTexture(5, new byte[] { 1, 2, 3 });
				GameActivity.decodeTexture(6, null);
			}
		});
		// The texture name given to id 1 is the second field of its call, and id 4's decode gets
		// the next name, first + 1. Failed loads report 0 in every field. The sizes pair 24 with
		// 32 and 48 with 64, the next powers of two above each.
		int first = Integer.parseInt(calls("haxeCompleteTexture").get(0).split(", ")[1]);
		assertNotEquals(0, first);
		assertEquals(Arrays.asList("haxeCompleteTexture(1, " + first + ", 24, 24, 32, 32)",
				"haxeCompleteTexture(3, 0, 0, 0, 0, 0)",
				"haxeCompleteTexture(4, " + (first + 1) + ", 48, 48, 64, 64)",
				"haxeCompleteTexture(5, 0, 0, 0, 0, 0)", "haxeCompleteTexture(6, 0, 0, 0, 0, 0)"),
				calls("haxeCompleteTexture"));
	}

	@Test
	public void soundsAndMusicPlay() throws Exception {
		// Clears the static sound pool so this test loads into a new one. The volume set here,
		// before any music plays, is applied when playMusic starts, as the later 0.25 check shows.
		Sound.pool = null;
		GameActivity.setMusicVolume(0.25);
		int click = GameActivity.loadSound("sfx/click");
		// A missing sound still gets an id. awaitLoaded waits for both background loads to end,
		// and playSound on the failed id then gives -1.
		int missing = GameActivity.loadSound("sfx/none");
		awaitLoaded(click, missing);
		assertNotEquals(-1, GameActivity.playSound(click));
		assertEquals(-1, GameActivity.playSound(missing));
		GameActivity.stopSound(click);

		// Gives every source a length of 1000 ms and no prepare delay, so playMusic can start the
		// player at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		GameActivity.playMusic("sfx/click.wav", true);
		assertTrue(Sound.mediaPlayer.isPlaying());
		assertTrue(Sound.mediaPlayer.isLooping());
		assertEquals(0.25f, shadowOf(Sound.mediaPlayer).getLeftVolume(), 0);
		// Changing the volume while music plays applies to the running player.
		GameActivity.setMusicVolume(0.5);
		assertEquals(0.5f, shadowOf(Sound.mediaPlayer).getLeftVolume(), 0);
		GameActivity.stopMusic();
		assertNull(Sound.mediaPlayer);
	}

	@Test
	public void storageKeepsValuesAndClears() {
		// A cleared key and a key that was never saved both read back as the empty string, not
		// null.
		GameActivity.saveStorage("name", "ali");
		assertEquals("ali", GameActivity.loadStorage("name"));
		GameActivity.clearStorage("name");
		assertEquals("", GameActivity.loadStorage("name"));
		assertEquals("", GameActivity.loadStorage("never-saved"));
	}

	@Test
	public void deviceFacts() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network gives 2, a mobile network that is still connecting gives 1,
		// and no active network gives 0.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(2, GameActivity.getInternetConnectionState());
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTING));
		assertEquals(1, GameActivity.getInternetConnectionState());
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(0, GameActivity.getInternetConnectionState());

		// Only the language part of the locale comes back. The default is then set back to US for
		// the calls below and for later tests.
		Locale.setDefault(new Locale("tr", "TR"));
		assertEquals("tr", GameActivity.getDefaultLanguage());
		Locale.setDefault(Locale.US);
		// Axis 0 gives xdpi and axis 1 gives ydpi. Directory 0 is the APK path, 1 is the files
		// directory, and an unknown kind such as 7 gives an empty string.
		assertEquals(activity.getResources().getDisplayMetrics().xdpi, GameActivity.getDPI(0), 0);
		assertEquals(activity.getResources().getDisplayMetrics().ydpi, GameActivity.getDPI(1), 0);
		assertEquals(activity.getPackageCodePath(), GameActivity.getSpecialDir(0));
		assertEquals(activity.getFilesDir().getAbsolutePath(), GameActivity.getSpecialDir(1));
		assertEquals("", GameActivity.getSpecialDir(7));
		assertTrue(GameActivity.getTotalRAM() > 0);
		// The id is 32 upper-case hex digits and is the same on each call.
		assertTrue(GameActivity.getDeviceId_2().matches("[0-9A-F]{32}"));
		assertEquals(GameActivity.getDeviceId_2(), GameActivity.getDeviceId_2());

		// The duration is in milliseconds and reaches the system vibrator unchanged.
		GameActivity.vibrate(120);
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(120, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void loadingScreenShowsOnceAndIsDismissed() {
		// A second show request while the dialog is showing keeps the same dialog rather than
		// opening another. Passing false dismisses it.
		GameActivity.setLoadingScreen(true);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		GameActivity.setLoadingScreen(true);
		assertSame(loading, ShadowDialog.getLatestDialog());
		GameActivity.setLoadingScreen(false);
		assertFalse(loading.isShowing());
	}

	@Test
	public void openElsewhereStartsTheIntent() {
		// An empty address and a null text start nothing. A real address starts a view intent,
		// text starts a send intent, and openMusicPlayer starts the system music player action.
		GameActivity.openURL("");
		GameActivity.share(null);
		assertNull(shadowOf(activity).getNextStartedActivity());
		GameActivity.openURL("https://example.com/x");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/x", view.getDataString());
		GameActivity.share("come play");
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("come play", send.getStringExtra(Intent.EXTRA_TEXT));
		GameActivity.openMusicPlayer();
		assertEquals(MediaStore.INTENT_ACTION_MUSIC_PLAYER, shadowOf(activity).getNextStartedActivity().getAction());
	}
}
