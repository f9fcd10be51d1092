/*
 * Hosts a game drawn by GameView and links it to a native runtime. Lifecycle calls, keyboard
 * input, back presses, notifications and activity results are wrapped as AsyncEvent objects and
 * queued on gameView.asyncEvents. Static methods give the native side access to assets, textures,
 * HTTP, sockets, sound, storage, purchases, dialogs and device data. Most of those static methods
 * go through the static field I, so they only work after onCreate has set it. Typed text reaches
 * the game through a hidden one-line EditText, and decoded bitmaps are uploaded on the GL context
 * held by GameView, with the results reported through haxeCompleteTexture.
 */
package com.dorrovan.digiplay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.dorrovan.okeyextra.R;
import com.facebook.AppLinkData;
import com.facebook.Settings;
import com.facebook.widget.LikeView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.opengles.GL10;

public class GameActivity extends Activity {

	/**
	 * The current activity instance, set in onCreate and again in onResume; static methods use it
	 * as their Context.
	 */
	static GameActivity I;

	/**
	 * Filled in onCreate and read by getDPI, so it is null before the first onCreate.
	 */
	static DisplayMetrics displayMetrics;

	/**
	 * When true, postAsyncEvent calls gameView.processBackground right after queueing;
	 * throwException sets it.
	 */
	volatile boolean paused;
	boolean firstResume;
	/**
	 * Tracks whether the keyboard or input activity was last opened, so toggleKeyboard knows which
	 * way to flip.
	 */
	static boolean isKeyboardOpen = false;
	// ---- LOADING IMAGE RELATED ----
	final Object loadingDialogLock = new Object();
	/**
	 * Null when no loading dialog is shown; read and written only inside setLoadingScreen's
	 * UI-thread runnable while holding loadingDialogLock.
	 */
	Dialog loadingDialog;

	/**
	 * Name of the private SharedPreferences file shared by all storage methods below.
	 */
	private static final String STORAGE_FILE = "digiplayPrefs";

	public static ExecutorService threadPool = Executors.newCachedThreadPool();
	GameView gameView;
	AssetManager mAssets;

	/**
	 * Cached NPOT support: -1 not yet checked, 1 supported, 0 unsupported or the query failed.
	 */
	static int npotExtension = -1;
	/**
	 * Shared decode options; loadTexture and decodeTexture set the same fields on every call
	 * before decoding.
	 */
	static BitmapFactory.Options factoryOpts = new BitmapFactory.Options();
	/**
	 * Makes throwException report and show the crash dialog only once per process.
	 */
	static boolean crashAlreadyCaught = false;

	Handler handler;

	// input variables
	EditText inputText;
	RelativeLayout rootContainer;
	boolean ignoreTextReset;
	/**
	 * When true, back presses go to the native side instead of the default Activity behaviour.
	 */
	boolean catchBackButton;
	
	/**
	 * Created hidden in initialize, then shown by createLikeButton and hidden by removeLikeButton.
	 */
	LikeView likeButton = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		I = this;

		// Crashlytics
		Crashlytics.start(this);
		
		 // The Crashlytics user id is the hashed device id; any failure while building it is
		 // ignored.
		 try { Crashlytics.setUserIdentifier(getDeviceId_2()); } catch (Exception ex) { }

		likeButton = null;

		// fb related
		Facebook.init(this, savedInstanceState);
		Settings.sdkInitialize(this);

		// do the initialization here.
		initialize();

		try {
			// The launch intent may carry notification extras; intents that arrive later are
			// handled by onNewIntent.
			checkNotificationId(getIntent());
		} catch (Exception e) {
		}

		// Captured once here for getDPI.
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		// The deferred link is fetched asynchronously, and the callback passes its result on; null
		// data means there is no link.
		AppLinkData.fetchDeferredAppLinkData(I, new AppLinkData.CompletionHandler() {
			@Override
			public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
				handleAppLinkData(appLinkData);
			}
		});
	}

	/**
	 * Stores the link's target URI as the referrer, which getInstallSource later reads. If that
	 * fails, each getter's value is appended to a diagnostic string and a wrapping Throwable is
	 * logged.
	 */
	private void handleAppLinkData(AppLinkData appLinkData) {
		if (appLinkData != null) {
			String appInfo = "";
			try {

				Uri newUri = appLinkData.getTargetUri();
				String newString = newUri.toString();
				ReferrerReceiver.setReferrer(I, newString);

			} catch (Exception ex) {
				try {
					appInfo = appInfo + " getRef:" + appLinkData.getRef();
					appInfo = appInfo + " getArgumentBundle:"
							+ appLinkData.getArgumentBundle();
					appInfo = appInfo + " getRefererData:"
							+ appLinkData.getRefererData();
					appInfo = appInfo + " getTargetUri:"
							+ appLinkData.getTargetUri();
				} catch (Exception ex2) {
					Crashlytics.logException(ex2);
				}
				Throwable tr = new Throwable("AppLinkData exception more info: "
						+ appInfo, ex);
				Crashlytics.logException(tr);
			}
		}
	}

	public void initialize() {
		mAssets = getAssets();
		gameView = new GameView(this);
		handler = new Handler();

		try {
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception ex) {
		}

		// custom layout
		rootContainer = new RelativeLayout(this);
		{
			// A zero-height field seeded with "*" and the cursor placed after it
			// (setSelection(1)); it only captures IME input for the game.
			inputText = new EditText(this);
			inputText.setText("*");
			inputText.setMinLines(1);
			inputText.setMaxLines(1);
			inputText.setFocusable(true);
			inputText.setHeight(0);
			// The visible-password variation plus NO_SUGGESTIONS turns off suggestion handling, so
			// characters arrive as they are typed.
			inputText.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
					| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

			// NO_EXTRACT_UI stops the IME from opening its full-screen extract editor in
			// landscape.
			inputText.setImeOptions(inputText.getImeOptions()
					| EditorInfo.IME_FLAG_NO_EXTRACT_UI);

			rootContainer.addView(inputText);
			inputText.setSelection(1);
			inputText.addTextChangedListener(new TextWatcher() {

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					if (ignoreTextReset)
						return;
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// Characters from start to start+count are the newly inserted ones. For
					// example, inserting "ab" with start=1 and count=2 posts 97 and then 98; zero
					// characters are skipped.
					for (int i = start; i < start + count; i++) {
						int code = s.charAt(i);
						if (code != 0) {
							postKeyEvent(code);
						}
					}

				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			inputText.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Only ACTION_DOWN is forwarded, so each press posts one event. Returning
					// false lets the EditText still handle the key itself.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						int code = keyCode;
						// KEYCODE_DEL is sent as 8, the ASCII backspace. Other keys pass through as
						// raw Android key codes.
						if (code == KeyEvent.KEYCODE_DEL)
							code = 8; // backspace -> delete char

						postKeyEvent(code);
					}
					return false;
				}
			});
			inputText
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int key,
								KeyEvent event) {
							if (key == EditorInfo.IME_ACTION_DONE) {
								// The IME "done" action is sent to the game as code 10.
								postKeyEvent(10); // enter key
								return true;
							}
							return false;
						}
					});
		}
		rootContainer.addView(gameView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// The soft keyboard starts hidden; setKeyboard shows it on request.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(rootContainer);
		
		// Created after setContentView, hidden, with a fixed 100 by 100 size; createLikeButton
		// later replaces its layout params.
		likeButton = new LikeView(I);
		likeButton.setLikeViewStyle(LikeView.Style.BUTTON);
		likeButton.setVisibility(View.GONE);
		rootContainer.addView(likeButton, 100, 100);
		likeButton.invalidate();


	}

	/**
	 * Wraps the code in an AsyncEvent so it reaches haxeOnKeyboard with kind 1 when the game's
	 * event queue is processed, not on the UI thread.
	 */
	void postKeyEvent(final int code) {
		postAsyncEvent(new AsyncEvent() {
			@Override
			public void handleAsync() {
				GameActivity.haxeOnKeyboard(1, code);
			}
		});
	}

	protected FrameLayout.LayoutParams createLayoutParams() {

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER;
		return lp;
	}

	public int getVersion() {
		// Parses the legacy string SDK field into an API level number.
		return Integer.parseInt(Build.VERSION.SDK);
	}

	protected void hideStatusBar() {

		// The call is made only on API 11 or later and through reflection. It clears the UI flags
		// first, then sets LOW_PROFILE; failures are swallowed.
		if (getVersion() >= Build.VERSION_CODES.HONEYCOMB) {

			View decorView = getWindow().getDecorView();

			try {
				Method m = View.class.getMethod("setSystemUiVisibility",
						new Class[] { int.class });
				m.invoke(decorView, View.SYSTEM_UI_FLAG_VISIBLE);
				m.invoke(decorView, View.SYSTEM_UI_FLAG_LOW_PROFILE);

			} catch (Exception e) {

			}
		}
	}

	@Override
	protected void onPause() {

		super.onPause();

		// Closes the soft keyboard before the view pauses; a failure here does not stop sound and
		// GL from pausing.
		try { setKeyboard(false); } catch (Exception ex) {}
		Sound.onPause();
		gameView.onPause();
	}

	@Override
	protected void onResume() {

		super.onResume();
		I = this;

		Sound.onResume();
		gameView.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onDestroy() {
		Log.i("GameActivity", "--- onDestroy");
		// Releases the billing service before super.onDestroy.
		IAP.destroyService(this);
		super.onDestroy();

		// Ends the process, so static state such as I, npotExtension and crashAlreadyCaught starts
		// fresh on the next launch.
		System.exit(0);

	}

	/**
	 * Reads the "notif_id" and "notif_action" extras when the event is handled, not when it is
	 * posted; missing extras arrive as null.
	 */
	void checkNotificationId(final Intent intent) {
		postAsyncEvent(new AsyncEvent() {
			public void handleAsync() {
				try {
					GCMService.haxeOnGCMNotification(
							intent.getStringExtra("notif_id"),
							intent.getStringExtra("notif_action"));

				} catch (Exception ex) {
				}
			}
		});
	}

	@Override
	public void onNewIntent(Intent intent) {
		try {
			checkNotificationId(intent);

		} catch (Exception ex) {
		}
	}

	public static GameActivity getInstance() {
		return I;
	}

	/**
	 * Events posted before initialize has created gameView are dropped. Additions lock the list
	 * itself so they do not interleave with other code that locks it.
	 */
	public void postAsyncEvent(AsyncEvent e) {
		if (gameView != null) {
			synchronized (gameView.asyncEvents) {
				gameView.asyncEvents.add(e);
			}
			// While paused, the queue is processed at once through processBackground instead of
			// waiting for the game loop.
			if (paused) {
				gameView.processBackground();
			}
		}
	}

	/**
	 * The native methods below need their native library loaded before any call, or the JVM throws
	 * UnsatisfiedLinkError.
	 */
	public static native void haxeOnKeyboardInput(String str);

	public static native void haxeOnInit(boolean hasPreserveContext);

	public static native void haxeOnResume();

	public static native void haxeOnPause();

	public static native void haxeOnBackPressed();

	public static native void haxeOnPoll(boolean force);

	public static native void haxeOnPointerDown(float x, float y);

	public static native void haxeOnPointerUp(float x, float y);

	public static native void haxeOnPointerMove(float x, float y);

	public static native void haxeOnKeyboard(int kind, int which);

	public static native void haxeOnResize(int width, int height);

	public static native void haxeOnHttpResponse(int tempId, byte[] data);

	public static native void haxeOnTCPSocketEvent(int tempId, int kind,
			byte[] data, int size);

	public static native void haxeOnIAP(int status, boolean isSubscription,
			String productInfo);

	/**
	 * Texture id 0 tells the native side that the load failed.
	 */
	static native void haxeCompleteTexture(int tempId, int texid, int width,
			int height, int pow2Width, int pow2Height);

	public static boolean hasPreserveContext() {
		return GameActivity.getInstance().gameView.hasPreserveContext;
	}

	/**
	 * Matches by name only and takes the first public method in getMethods order; a null object
	 * suits static methods. No match, or any exception, gives null.
	 */
	private static Object CallMethod(Class c, String methodName,
			Object[] params, Object object) {
		try {
			Method targetMethod = null;

			Method[] methods = c.getMethods();
			for (Method method : methods) {
				if (method.getName().equals(methodName)) {
					targetMethod = method;
					break;
				}
			}

			if (targetMethod != null) {
				return targetMethod.invoke(object, params);
			}
		} catch (Exception e) {

		}
		return null;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (Facebook.I != null)
			Facebook.I.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (Facebook.I != null)
			Facebook.I.onStop();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Facebook and IAP results are queued on the GL view's thread, while the LikeView result
		// is handled here on the UI thread.
		gameView.queueEvent(new Runnable() {
			public void run() {
				if (Facebook.I != null)
					Facebook.I.onActivityResult(requestCode, resultCode, data);

				IAP.handleActivityResult(requestCode, resultCode, data);
			}
		});
		
		LikeView.handleOnActivityResult(I, requestCode, resultCode, data);
		
		// Hides the like button after any activity result, whatever its request code.
		removeLikeButton();
		
		// Tells the game through Facebook.haxeOnEvent with kind 6 and no payload.
		GameActivity.I.postAsyncEvent(new AsyncEvent() {
			public void handleAsync() {
				Facebook.haxeOnEvent(6, null);
			}
		});
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (Facebook.I != null)
			Facebook.I.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		System.out.println("---back pressed ---");
		if (catchBackButton)
			postAsyncEvent(new AsyncEvent() {
				@Override
				public void handleAsync() {
					GameActivity.haxeOnBackPressed();
				}
			});
		else
			super.onBackPressed();
	}

	/**
	 * 
	 * @param path
	 * @return {InputStream} An InputStream for the file path in the assets
	 *         folder.
	 */

	static InputStream getAssetStream(String path) throws IOException {
		// ACCESS_BUFFER opens the asset for reading into memory in one pass.
		return GameActivity.getInstance().mAssets.open(path,
				AssetManager.ACCESS_BUFFER);
	}

	static AssetFileDescriptor getAssetFileDescriptor(String path)
			throws Exception {
		return GameActivity.getInstance().mAssets.openFd(path);

	}

	public static byte[] getResource(String inResource) {
		InputStream istr = null;
		byte[] data = null;
		try {
			istr = getAssetStream(inResource);

			// The buffer is sized from available() and filled by one read call; on IOException the
			// stream is closed and null is returned.
			long size = istr.available();
			data = new byte[(int) size];

			istr.read(data);
			istr.close();
		} catch (IOException e) {
			data = null;
			Log.e("GameActivity", "getResource:" + e.toString());
			try {
				if (istr != null) istr.close();
			} catch (IOException c) {
			}
		}
		return data;

	}

	/**
	 * Returns the smallest power of two that is at least inS; any input of 1 or less gives 1. For
	 * 300 the loop goes 1, 2, 4 … 256, 512 and returns 512.
	 */
	static int Pow2Size(int inS) {
		int t = 1;
		while (t < inS)
			t *= 2;
		return t;
	}

	static boolean supportsNPOT() {
		// The extension string is read only once and needs a current GL context in GameView.gl;
		// later calls return the cached answer.
		if (npotExtension == -1) {
			// check the extension string for NPOT texture support
			try {
				String str = GameView.gl.glGetString(GL10.GL_EXTENSIONS);

				System.out.println("OPENGL: " + str);

				if (str.indexOf("GL_ARB_texture_non_power_of_two") != -1
						|| str.indexOf("GL_OES_texture_npot") != -1) {

					npotExtension = 1;
				} else {
					npotExtension = 0;
				}
				System.out.println("OPENGL: npot support=" + npotExtension);
			} catch (Exception e) {
				npotExtension = 0;
				e.printStackTrace();
			}
		}

		return npotExtension == 1;
	}

	/**
	 * Allocates a texture at the padded size with no data, then copies the bitmap into its
	 * top-left corner. For a 300 by 200 image without NPOT support, the native side receives 300,
	 * 200, 512 and 256.
	 */
	static void completeLoadTexture(int tempId, Bitmap bmp) {
		if (bmp == null) {
			// A null bitmap is reported as all zeros, meaning the load failed.
			haxeCompleteTexture(tempId, 0, 0, 0, 0, 0);
			return;
		}

		int imgWidth = bmp.getWidth();
		int imgHeight = bmp.getHeight();
		int pow2Width;
		int pow2Height;

		if (supportsNPOT()) {
			pow2Width = imgWidth;
		} else
			pow2Width = Pow2Size(imgWidth);
		if (supportsNPOT()) {
			pow2Height = imgHeight;
		} else
			pow2Height = Pow2Size(imgHeight);

		GL10 gl = GameView.gl;

		int texId = 0;

		{ // gen tex id:
			int tmp[] = new int[1];
			gl.glGenTextures(1, tmp, 0);
			texId = tmp[0];
		}

		if (texId != 0) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, texId);

			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, pow2Width,
					pow2Height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);

			// An unpack alignment of 1 keeps rows from being padded to 4-byte boundaries during
			// the upload.
			gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 1);

			// texSubImage2D uses the bitmap's own size, so the padding beyond it stays unfilled.
			GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, bmp);

			gl.glFlush();

		} else {
			texId = 0;

		}

		haxeCompleteTexture(tempId, texId, imgWidth, imgHeight, pow2Width,
				pow2Height);
	}

	/**
	 * Handles asset paths only; a null URL or an http(s) URL returns here without reporting
	 * anything back.
	 */
	public static void loadTexture(final int tempId, final String url) {
		if (url != null && !url.startsWith("http://")
				&& !url.startsWith("https://")) {

			System.out.println("******************** " + url);
			InputStream istr = null;
			Bitmap bmp = null;

			try {
				istr = getAssetStream(url);
				if (istr != null) {
					factoryOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
					factoryOpts.inPurgeable = true;
					// A failed decode gives a null bitmap, which completeLoadTexture reports as
					// zeros.
					bmp = BitmapFactory.decodeStream(istr, null, factoryOpts);
					completeLoadTexture(tempId, bmp);
				}

			} catch (Exception ex) {
				completeLoadTexture(tempId, null);
			} finally {
				if (istr != null) {
					try {
						istr.close();
					} catch (Exception e) {
					}
				}
				// The bitmap is recycled once uploaded, because GL holds its own copy of the
				// pixels.
				if (bmp != null)
					bmp.recycle();
			}

		}

	}

	/**
	 * Decodes in-memory image bytes the same way loadTexture decodes assets; null bytes are
	 * reported at once as a failed load.
	 */
	public static void decodeTexture(final int tempId, final byte[] bytes) {
		if (bytes == null) {
			completeLoadTexture(tempId, null);
		} else {
			Bitmap bmp = null;
			try {
				factoryOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
				factoryOpts.inPurgeable = true;
				bmp = BitmapFactory.decodeStream(
						new ByteArrayInputStream(bytes), null, factoryOpts);
				completeLoadTexture(tempId, bmp);
			} catch (Exception ex) {
				completeLoadTexture(tempId, null);
			} finally {
				if (bmp != null)
					bmp.recycle();
			}
		}

	}

	public static int createHttp(int tempId, String url, String postFields,
			boolean isBinary) {
		// Returns whatever HttpRequest.createRequest returns; isBinary is not passed on.
		return HttpRequest.createRequest(tempId, url, postFields);
	}

	public static void closeHttp(int tempId) {
		HttpRequest.closeRequest(tempId);
	}

	public static void createSocket(int id, String host, int port) {
		TCPSocket s = new TCPSocket(id);
		s.connect(host, port);
	}

	public static void closeSocket(int id) {
		// Sockets are looked up by the id given to createSocket; unknown ids are ignored.
		TCPSocket s = TCPSocket.getByThiz(id);
		if (s != null)
			s.close();
	}

	public static void writeSocket(int id, byte[] data, int size) {
		TCPSocket s = TCPSocket.getByThiz(id);
		if (s != null)
			s.write(data, size);
	}

	/**
	 * Returns 0 for no connection or no service, 2 for a connecting or connected Wi-Fi network and
	 * 1 for any other network type.
	 */
	public static int getInternetConnectionState() {
		boolean connected = false;
		ConnectivityManager cm = (ConnectivityManager) I
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return 0;

		NetworkInfo nw = cm.getActiveNetworkInfo();
		connected = nw != null && nw.isConnectedOrConnecting();
		if (connected)
			return nw.getType() == ConnectivityManager.TYPE_WIFI ? 2 : 1;
		return 0;
	}

	public static int loadSound(String path) {
		return Sound.load(path);
	}

	/**
	 * Play a sound
	 * 
	 * @param soundId
	 *            the id returned by a loadSound
	 * @return The ID of the playing instance (needed to mute or whatever
	 *         later).
	 */
	public static int playSound(int soundId) {
		return Sound.play(soundId);
	}

	public static void setMusicVolume(double value) {
		Sound.setMusicVolume(value);
	}

	/**
	 * Stop a sound
	 * 
	 * @param streamId
	 *            the id returned by playSound
	 */
	public static void stopSound(int streamId) {
		Sound.stop(streamId);
	}

	/**
	 * Play an external audio file (for background music)
	 * 
	 * @param path
	 *            the file to play
	 * @return always 0
	 */
	public static int playMusic(final String path, boolean looping) {
		Sound.playMusic(path, looping);
		return 0;
	}

	public static void stopMusic() {
		Sound.stopMusic();
	}

	/**
	 * Vibrate the device
	 * 
	 * @param value
	 *            milliseconds to vibrate
	 */
	public static void vibrate(int value) {
		// Any failure, such as a missing vibrator service, is ignored.
		try {
			Vibrator v = (Vibrator) I
					.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(value);
		} catch (Exception ex) {

		}
	}

	public static SharedPreferences getSharedPreferences() {
		return I.getSharedPreferences(GameActivity.STORAGE_FILE, Context.MODE_PRIVATE);
	}

	public static void clearStorage(String inId) {

		SharedPreferences prefs = I.getSharedPreferences(STORAGE_FILE, Context.MODE_PRIVATE);

		SharedPreferences.Editor prefEditor = prefs.edit();
		// Writes an empty string instead of removing the key, so loadStorage returns "" just as it
		// does for a key that was never set.
		prefEditor.putString(inId, "");
		// commit writes the change synchronously before returning.
		prefEditor.commit();
	}

	public static String loadStorage(String inId) {

		SharedPreferences prefs = I.getSharedPreferences(STORAGE_FILE, Context.MODE_PRIVATE);

		return prefs.getString(inId, "");

	}

	public static void saveStorage(String inId, String inPreference) {

		SharedPreferences prefs = I.getSharedPreferences(STORAGE_FILE, Context.MODE_PRIVATE);

		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putString(inId, inPreference);
		prefEditor.commit();

	}

	public static String getInstallSource() {
		String ref = null;
		try {

			// Returns the referrer stored by handleAppLinkData, or null if reading it throws.
			ref = ReferrerReceiver.getReferrer(I);

		} catch (Exception ex) {
		}
		return ref;
	}
	

	/**
	 * Request code 991 links the start of the input activity to its later finishActivity.
	 */
	public static void setKeyboardActivity(boolean v) {
		isKeyboardOpen = v;
		if (v) {
			Intent intent = new Intent(I, DigiplayInputActivity.class);
			I.startActivityForResult(intent, 991);
		} else {
			I.finishActivity(991);
		}
	}

	public static void setKeyboard(boolean open) {
		isKeyboardOpen  = open;
		InputMethodManager mgr = (InputMethodManager) I
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is always hidden first, then shown with SHOW_FORCED only when open is true.
		mgr.hideSoftInputFromWindow(I.gameView.getWindowToken(), 0);
		if (open)
			mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * Flips between starting and finishing the input activity, based on isKeyboardOpen.
	 */
	public static void toggleKeyboard() {
		if (isKeyboardOpen == false) {
			Intent intent = new Intent(I, DigiplayInputActivity.class);
			I.startActivityForResult(intent, 991);
			isKeyboardOpen = true;
		} else {
			I.finishActivity(991);
			isKeyboardOpen = false;

		}

	}

	// IAP Stuff

	public static void initializePurchase(String productCode) {

		IAP.initializeIAP(productCode);
	}

	public static void makePurchase(String inProductId) {

		IAP.makePurchase(inProductId);
	}

	public static void consumePurchase(String consumableId) {
		IAP.consumePurchase(consumableId);
	}

	public static void getProductList(String productIds) {

		// Null or empty product lists are not sent to IAP.
		if (productIds != null && productIds.length() > 0) {
			IAP.getProductInfo(productIds);
		}

	}

	public static void openURL(String url) {
		// Empty URLs are ignored, and a failure to start the viewer is only logged.
		if (url == null || url.length() == 0)
			return;
		Intent browserIntent = new Intent(Intent.ACTION_VIEW)
				.setData(Uri.parse(url));

		try {
			I.startActivity(browserIntent);

		} catch (Exception ex) {
			Log.e("GameActivity", ex.toString());
		}
	}

	public static void share(String text) {
		if (text == null || text.length() == 0)
			return;

		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		sendIntent.setType("text/plain");
		try {
			I.startActivity(sendIntent);
		} catch (Exception ex) {
			Log.e("GameActivity", ex.toString());
		}

	}

	public static void catchBackButton(boolean doCatch) {
		I.catchBackButton = doCatch;
	}

	public static void setLoadingScreen(final boolean visible) {
		// Dialog work must run on the UI thread; the lock also guards the loadingDialog field.
		I.runOnUiThread(new Runnable() {
			public void run() {
				synchronized (I.loadingDialogLock) {
					// Showing twice keeps the existing dialog, and hiding when none is shown does
					// nothing.
					if (visible && I.loadingDialog == null) {
						I.loadingDialog = new Dialog(
								I,
								android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
						I.loadingDialog
								.setContentView(R.layout.digiplay_launch_image);
						I.loadingDialog.show();
					} else if (!visible && I.loadingDialog != null) {
						Dialog dialog = I.loadingDialog;
						// The field is cleared before dismissing, so a later show always builds a
						// new dialog.
						I.loadingDialog = null;
						if (dialog.isShowing()) {
							try {
								dialog.dismiss();
							} catch (Exception ex) {
							}
						}
					}
				}
			}
		});
	}
	
	public static String getDeviceId_2() {
		String deviceSerial = android.os.Build.SERIAL;
		// Appends one digit per build field: the last digit of that field's length. For example, a
		// MODEL of length 12 adds "2".
		String m_szDevIDShort = "35" +
			(Build.BOARD.length()%10)+ (Build.BRAND.length()%10) + 
			(Build.CPU_ABI.length()%10) + (Build.DEVICE.length()%10) + 
			(Build.DISPLAY.length()%10) + (Build.HOST.length()%10) + 
			(Build.ID.length()%10) + (Build.MANUFACTURER.length()%10) + 
			(Build.MODEL.length()%10) + (Build.PRODUCT.length()%10) + 
			(Build.TAGS.length()%10) + (Build.TYPE.length()%10) + 
			(Build.USER.length()%10) ; //13 Digit
		String m_szAndroidID =  android.provider.Settings.Secure.getString(I.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        WifiManager wm = (WifiManager) I.getSystemService(Context.WIFI_SERVICE);
        String m_szWLANMAC = wm.getConnectionInfo().getMacAddress();
       
        // Serial, digit string, Android ID and Wi-Fi MAC are joined, then hashed with MD5.
        String m_szLongID = deviceSerial + m_szDevIDShort
                        + m_szAndroidID+ m_szWLANMAC;
        // compute md5
        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
        }
        m.update(m_szLongID.getBytes(),0,m_szLongID.length());
        // get md5 bytes
        byte p_md5Data[] = m.digest();
        // create a hex string
        String m_szUniqueID = new String();
        for (int i=0;i<p_md5Data.length;i++) {
                // Each byte is masked to 0–255 and written as two hex digits; 0x0A becomes "0a",
                // then "0A" after upper-casing, giving 32 characters.
                int b =  (0xFF & p_md5Data[i]);
                // if it is a single digit, make sure it have 0 in front (proper padding)
                if (b <= 0xF) m_szUniqueID+="0";
                // add number to string
                m_szUniqueID+=Integer.toHexString(b);
        }   // hex string to uppercase
        m_szUniqueID = m_szUniqueID.toUpperCase();
        return m_szUniqueID;
    }
	public static String getDefaultLanguage(){
		// Returns the language code of the default locale; throwException compares it with "tr".
		Locale mLocale = Locale.getDefault();
		String Language = mLocale.getLanguage();	
		return Language;
	}
	
	
	public static void nativeDialogAlert(String title, String message, String buttonCaption)
	{
		DigiplayNativeDialog.alert(title, message, buttonCaption);
	}

	public static void nativeDialogConfirm(String title, String message, String okCaption, String cancelCaption)
	{
		DigiplayNativeDialog.confirm(title, message, okCaption, cancelCaption);
	}

	public static void nativeDialogPrompt(String title, String message, String okCaption, String cancelCaption)
	{
		DigiplayNativeDialog.prompt(title, message, okCaption, cancelCaption);
	}

	public static void nativeDialogGetInput(String title, String message, String okCaption, String cancelCaption)
	{
		DigiplayNativeDialog.getInput(title, message, okCaption, cancelCaption);
		
	}
	
	public static void googlePlusButtonStart()
	{
	}
	public static void googlePlusButtonFinish()
	{
	}
	
	public static void webviewClose() {
		DigiplayWebView.close();
		
	}
	public static void webviewLoadLocal(String url) {
		DigiplayWebView.loadLocal(url);
	}
	public static void webviewLoadURL(String url) {
		DigiplayWebView.loadURL(url);
	}
	
	
	public static void openMusicPlayer() {
		Intent intent = new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER);
		try {
			I.startActivity(intent);
		}
		catch (Exception ex) {
		
		}
	}
	
	/**
	 * Turns a script crash into a Crashlytics report and a crash dialog, only for the first call.
	 */
	public static void throwException(String message, String stackTrace) {
		if (!crashAlreadyCaught)
		{
			crashAlreadyCaught = true;
			// Setting paused makes later posted events run at once through processBackground.
			I.paused = true;
			if (message == null)
				message = "";
			if (stackTrace == null)
				stackTrace = "";
			
			{

				// each line: method|file|line
				String[] trace = stackTrace.split("\n");
				List<StackTraceElement> lst = new ArrayList<StackTraceElement>();
				for (String line : trace) {
					System.out.println(">> " + line);
					String s[] = line.split("\\|");
					if (s.length >= 3) {
						int j = 0;
						try {
							j = Integer.parseInt(s[2]);
						} catch (Exception ex) {

						}
						StackTraceElement ele = new StackTraceElement(s[1],
								s[0], s[1], j);
						lst.add(ele);
					}
				}

				Throwable t = new Throwable(message);
				StackTraceElement[] elements = new StackTraceElement[lst.size()];
				lst.toArray(elements);
				t.setStackTrace(elements);
				Crashlytics.logException(t);

			}

			String lang = GameActivity.getDefaultLanguage();
			// The Turkish locale gets a Turkish dialog; every other locale gets the English one.
			if (lang != null && lang.equals("tr"))
				DigiplayNativeDialog.crash("HATA", "Beklenmedik bir hata oluştu!\nLütfen uygulamayı tekrar başlatın.", "Tamam");
			else
				DigiplayNativeDialog.crash("ERROR", "Unexpected error occured!\nPlease restart application.", "OK");
		}
		
	}
	public void restartApp() {
		// Restarts through the package's launch intent: this activity finishes, then the intent
		// with CLEAR_TOP is started.
		Intent i = getBaseContext().getPackageManager()
				.getLaunchIntentForPackage(getBaseContext().getPackageName());
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		finish();
		startActivity(i);

	}
	
	public static float getDPI(int mode) {
		// Mode 0 gives horizontal DPI, and any other mode gives vertical DPI.
		return (mode == 0) ? displayMetrics.xdpi : displayMetrics.ydpi;
	}
	
	public static String getSpecialDir(int inWhich)
	{
		File path = null;
		switch (inWhich)
		{
			case 0:
				// 0 returns the APK path, 1 the internal files directory, and 2 the app's external
				// Downloads directory.
				return I.getPackageCodePath();
				
			case 1:
				// "Internal"
				path = I.getFilesDir();
			break;
			
			case 2:
				path = I.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			break;
			
			default:
			break;
		}
		// Unknown codes, or an external directory that is unavailable (null), give an empty
		// string.
		return (path == null) ? "" : path.getAbsolutePath();
	}

	
	public static int getTotalRAM()
	{
		String firstLine;
		String[] fields;
		long initial_memory = -1;
		BufferedReader reader = null;
		try
		{
		 // The first line of /proc/meminfo looks like "MemTotal: 2048000 kB". Splitting on
		 // whitespace puts the kB value at fields[1], so 2048000 is returned.
		 reader = new BufferedReader(new FileReader("/proc/meminfo"), 8192);
		 firstLine = reader.readLine();//meminfo
		 fields = firstLine.split("\\s+");
		 for(String num : fields) {
		     // Logs each field, using the whole first line as the log tag.
		     Log.i(firstLine, num + "\t");
		 }
		 initial_memory = Integer.valueOf(fields[1]);
		 reader.close();
		}
		catch (IOException e)
		{
		 // Read errors give -1.
		 initial_memory = -1;
		 try {
		     if (reader != null) reader.close();
		 } catch (IOException c) {
		 }
		}
	
		return (int) initial_memory;
	}
	
	 public static void logFirebaseEvent(String eventName)
	 {
	 }
	
	/**
	 * Runs on the UI thread. It places the button with margins x and y in pixels inside the root
	 * RelativeLayout, sets the object to like, and makes it visible.
	 */
	public void createLikeButton(final int x, final int y, final String link) {
	    runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	
	        	
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				
					params.leftMargin = x;
					params.topMargin = y;
			
				likeButton.setLayoutParams(params);
	        	
	        	likeButton.setObjectId(link);
	        	likeButton.setVisibility(View.VISIBLE);
	        }
	    });
	}
	
	/**
	 * Posts to the UI thread so it can be called from any thread, including onActivityResult.
	 */
	public void removeLikeButton() {
	    runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	likeButton.setVisibility(View.GONE);
	        }
	    });	
	}
}
