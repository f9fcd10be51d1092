/*
 * Checks, under Robolectric, GameActivity's install source from the Play referrer broadcast and
 * from a deferred app link, its native dialogs, its crash report and restart, and DigiplayWebView.
 * Dialog buttons are pressed through click, which also idles the main looper and runs a frame so
 * that results reach the recorded game calls. Web views are looked up in the window's view tree
 * with find.
 */
package com.dorrovan.digiplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.dorrovan.okeyextra.MainActivity;
import com.facebook.AppLinkData;
import com.google.android.gms.analytics.CampaignTrackingReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Locale;

/**
 * Install source, native dialogs, crash report and the web view.
 */
public class ServicesTest extends GameTest {

	@Test
	public void installSourceFromReferrerOrAppLink() {
		// The referrer arrives URL-encoded.
		activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.setClass(activity, ReferrerReceiver.class).putExtra("referrer", "utm_source%3Dads%26utm_term%3Dokey"));
		shadowOf(Looper.getMainLooper()).idle();
		// The install source is the decoded referrer, while CampaignTrackingReceiver keeps it
		// encoded.
		assertEquals("utm_source=ads&utm_term=okey", GameActivity.getInstallSource());
		assertEquals("utm_source%3Dads%26utm_term%3Dokey", CampaignTrackingReceiver.campaign);

		// A new MainActivity fetches this deferred link, and its target URI replaces the referrer
		// as the install source.
		AppLinkData.deferred = new AppLinkData(Uri.parse("game://invite/42"), "ad", null);
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("game://invite/42", GameActivity.getInstallSource());
	}

	/**
	 * Presses a button of the newest dialog, then idles the main looper and runs a frame so that
	 * the result is recorded.
	 */
	AlertDialog click(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		frame();
		return dialog;
	}

	@Test
	public void nativeDialogsReportTheirButtons() {
		// The expected results at 314 are button 1 for neutral, positive or done on the keyboard,
		// and 0 for negative or back. The typed text comes only when the input is accepted, so X1
		// is dropped because Cancel was pressed.
		GameActivity.nativeDialogAlert("Note", "Saved", "OK");
		click(DialogInterface.BUTTON_NEUTRAL);
		GameActivity.nativeDialogConfirm("Quit?", "Leave the table", "Yes", "No");
		click(DialogInterface.BUTTON_NEGATIVE);
		GameActivity.nativeDialogPrompt("Name", "Your name", "OK", "Cancel");
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Ali");
		click(DialogInterface.BUTTON_POSITIVE);
		GameActivity.nativeDialogGetInput("Code", "Invite code", "OK", "Cancel");
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		EditText field = (EditText) shadowOf(input).getView();
		field.setText("X1");
		click(DialogInterface.BUTTON_NEGATIVE);
		GameActivity.nativeDialogGetInput("Code", "Invite code", "OK", "Cancel");
		field = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		field.setText("Y2");
		// The keyboard's done action accepts the input and closes the dialog without any button.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		frame();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		GameActivity.nativeDialogGetInput("Code", "Invite code", "OK", "Cancel");
		// Back cancels the dialog, which is reported as 0 with null.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		frame();
		assertEquals(Arrays.asList("haxeOnNativeDialogComplete(1, null)", "haxeOnNativeDialogComplete(0, null)",
				"haxeOnNativeDialogComplete(1, Ali)", "haxeOnNativeDialogComplete(0, null)",
				"haxeOnNativeDialogComplete(1, Y2)", "haxeOnNativeDialogComplete(0, null)"),
				calls("haxeOnNativeDialogComplete"));
	}

	@Test
	public void crashIsReportedOnceAndRestarts() {
		// Reset so that a crash caught in an earlier test does not silence this one.
		GameActivity.crashAlreadyCaught = false;
		// The crash is handled under a Turkish locale, which is set back to US right after the
		// call.
		Locale.setDefault(new Locale("tr", "TR"));
		int logged = Crashlytics.loggedExceptions.size();
		GameActivity.throwException("boom", "onTurn|Game.hx|42\nno fields\nrender|View.hx|x");
		Locale.setDefault(Locale.US);
		Throwable crash = Crashlytics.loggedExceptions.get(logged);
		assertEquals("boom", crash.getMessage());
		assertArrayEquals(new StackTraceElement[] { new StackTraceElement("Game.hx", "onTurn", "Game.hx", 42),
				new StackTraceElement("View.hx", "render", "View.hx", 0) }, crash.getStackTrace());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("HATA", shadowOf(dialog).getTitle().toString());

		// A second crash is neither logged nor given a new dialog.
		GameActivity.throwException("again", "");
		assertEquals(logged + 1, Crashlytics.loggedExceptions.size());
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		// The dialog's neutral button finishes the activity and starts MainActivity again with
		// FLAG_ACTIVITY_CLEAR_TOP.
		click(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(activity.isFinishing());
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	/**
	 * Searches depth first, each view before its children, and returns the first view of the type,
	 * or null when there is none.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void webViewLoadsEvalsAndCloses() {
		GameActivity.webviewLoadURL("https://example.com/news");
		WebView web = find(activity.getWindow().getDecorView(), WebView.class);
		assertEquals("https://example.com/news", shadowOf(web).getLastLoadedUrl());
		// getVisiblity is spelled this way in DigiplayWebView.
		assertTrue(DigiplayWebView.getVisiblity());
		GameActivity.webviewLoadLocal("help/index.html");
		assertEquals("file:///android_asset/help/index.html", shadowOf(web).getLastLoadedUrl());
		DigiplayWebView.eval("score(3)");
		// eval loads the script as a javascript: URL.
		assertEquals("javascript:score(3)", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/next");
		assertEquals("https://example.com/next", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "digiplay://close");
		assertFalse(DigiplayWebView.getVisiblity());
		assertNull(find(activity.getWindow().getDecorView(), WebView.class));

		GameActivity.webviewLoadURL("https://example.com/again");
		// The WebView's grandparent holds the close button, which is the first ImageView found
		// under it.
		View container = (View) find(activity.getWindow().getDecorView(), WebView.class).getParent().getParent();
		ImageView close = find(container, ImageView.class);
		assertNotNull(close.getDrawable());
		close.performClick();
		assertNull(find(activity.getWindow().getDecorView(), WebView.class));
		GameActivity.webviewClose();
	}
}
