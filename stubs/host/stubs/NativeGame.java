/*
 * Stand-in for the native game (the Haxe engine and rules, built elsewhere), for runs under
 * Robolectric: its shadows, named in robolectric.properties, receive the haxeOn* and
 * haxeCompleteTexture natives of GameActivity, Facebook, GCMService and DigiplayNativeDialog and
 * record each call with its arguments, in order. It answers nothing and computes nothing.
 */
package stubs;

import com.dorrovan.digiplay.DigiplayNativeDialog;
import com.dorrovan.digiplay.Facebook;
import com.dorrovan.digiplay.GCMService;
import com.dorrovan.digiplay.GameActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowService;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NativeGame {
	/**
	 * Each call as name(arg, ...); byte arrays are shown as UTF-8 text.
	 */
	public static final List<String> calls = new CopyOnWriteArrayList<String>();

	static void record(String name, Object... args) {
		StringBuilder call = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++) {
			Object arg = args[i];
			call.append(i == 0 ? "" : ", ")
					.append(arg instanceof byte[] ? new String((byte[]) arg, StandardCharsets.UTF_8) : arg);
		}
		calls.add(call.append(')').toString());
	}

	/**
	 * Unlike the game's own natives, these shadows run no game code: each only appends a line to
	 * calls. haxeOnTCPSocketEvent keeps only the first size bytes of data, as text.
	 */
	@Implements(GameActivity.class)
	public static class OnActivity extends ShadowActivity {
		@Implementation
		protected static void haxeOnKeyboardInput(String str) {
			record("haxeOnKeyboardInput", str);
		}

		@Implementation
		protected static void haxeOnInit(boolean hasPreserveContext) {
			record("haxeOnInit", hasPreserveContext);
		}

		@Implementation
		protected static void haxeOnResume() {
			record("haxeOnResume");
		}

		@Implementation
		protected static void haxeOnPause() {
			record("haxeOnPause");
		}

		@Implementation
		protected static void haxeOnBackPressed() {
			record("haxeOnBackPressed");
		}

		@Implementation
		protected static void haxeOnPoll(boolean force) {
			record("haxeOnPoll", force);
		}

		@Implementation
		protected static void haxeOnPointerDown(float x, float y) {
			record("haxeOnPointerDown", x, y);
		}

		@Implementation
		protected static void haxeOnPointerUp(float x, float y) {
			record("haxeOnPointerUp", x, y);
		}

		@Implementation
		protected static void haxeOnPointerMove(float x, float y) {
			record("haxeOnPointerMove", x, y);
		}

		@Implementation
		protected static void haxeOnKeyboard(int kind, int which) {
			record("haxeOnKeyboard", kind, which);
		}

		@Implementation
		protected static void haxeOnResize(int width, int height) {
			record("haxeOnResize", width, height);
		}

		@Implementation
		protected static void haxeOnHttpResponse(int tempId, byte[] data) {
			record("haxeOnHttpResponse", tempId, data);
		}

		@Implementation
		protected static void haxeOnTCPSocketEvent(int tempId, int kind, byte[] data, int size) {
			record("haxeOnTCPSocketEvent", tempId, kind, data == null ? null : new String(data, 0, size,
					StandardCharsets.UTF_8), size);
		}

		@Implementation
		protected static void haxeOnIAP(int status, boolean isSubscription, String productInfo) {
			record("haxeOnIAP", status, isSubscription, productInfo);
		}

		@Implementation
		protected static void haxeCompleteTexture(int tempId, int texid, int width, int height, int pow2Width,
				int pow2Height) {
			record("haxeCompleteTexture", tempId, texid, width, height, pow2Width, pow2Height);
		}
	}

	@Implements(GCMService.class)
	public static class OnService extends ShadowService {
		@Implementation
		protected static void haxeOnGCMCallback(String registerId) {
			record("haxeOnGCMCallback", registerId);
		}

		@Implementation
		protected static void haxeOnGCMNotification(String id, String message) {
			record("haxeOnGCMNotification", id, message);
		}
	}

	@Implements(Facebook.class)
	public static class OnFacebook {
		@Implementation
		protected static void haxeOnEvent(int eventId, String data) {
			record("haxeOnEvent", eventId, data);
		}
	}

	@Implements(DigiplayNativeDialog.class)
	public static class OnDialog {
		@Implementation
		protected static void haxeOnNativeDialogComplete(int button, String text) {
			record("haxeOnNativeDialogComplete", button, text);
		}
	}
}
