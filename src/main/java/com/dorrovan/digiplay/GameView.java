package com.dorrovan.digiplay;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's GL view and its renderer. Each frame runs the events that postAsyncEvent queued, in
 * order, then the pending touches, then the game's poll, all on the GL thread.
 */
public class GameView extends GLSurfaceView implements GLSurfaceView.Renderer {

	/**
	 * The GL of the current surface; supportsNPOT and completeLoadTexture read it on the GL thread.
	 */
	static GL10 gl;

	final GameActivity activity;
	/**
	 * Guarded by locking the list itself.
	 */
	final List<AsyncEvent> asyncEvents = new ArrayList<AsyncEvent>();
	final TouchInput touchInput = new TouchInput();
	/**
	 * Whether the EGL context is kept over a pause, so the game need not reload its textures.
	 */
	boolean hasPreserveContext;

	public GameView(GameActivity activity) {
		super(activity);
		this.activity = activity;
		setPreserveEGLContextOnPause(true);
		hasPreserveContext = getPreserveEGLContextOnPause();
		setRenderer(this);
	}

	/**
	 * Runs the queued events at once, on the calling thread. Events posted while they run wait for
	 * the next call.
	 */
	void processBackground() {
		List<AsyncEvent> events;
		synchronized (asyncEvents) {
			events = new ArrayList<AsyncEvent>(asyncEvents);
			asyncEvents.clear();
		}
		for (AsyncEvent e : events) {
			e.handleAsync();
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		GameView.gl = gl;
		GameActivity.haxeOnInit(hasPreserveContext);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GameView.gl = gl;
		GameActivity.haxeOnResize(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		processBackground();
		touchInput.processQueue();
		GameActivity.haxeOnPoll(false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		touchInput.onTouch(event);
		return true;
	}

	/**
	 * Marked paused first, so haxeOnPause and any later event reach the game at once.
	 */
	@Override
	public void onPause() {
		activity.paused = true;
		activity.postAsyncEvent(new AsyncEvent() {
			public void handleAsync() {
				GameActivity.haxeOnPause();
			}
		});
		super.onPause();
	}

	/**
	 * Only a resume after a pause tells the game; haxeOnResume reaches it on the next frame.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (activity.paused) {
			activity.paused = false;
			activity.postAsyncEvent(new AsyncEvent() {
				public void handleAsync() {
					GameActivity.haxeOnResume();
				}
			});
		}
	}
}
