/*
 * Stand-in for the GL surface and the GPU, for runs under Robolectric, which gives GLSurfaceView
 * no surface: it calls GameView's surface-created, surface-changed and draw-frame on the view's
 * own GL thread, with a GL10 stand-in whose glGenTextures hands out fresh texture ids; its other
 * calls do nothing.
 */
package stubs;

import com.dorrovan.digiplay.GameView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

public class Gpu {
	static final AtomicInteger textureIds = new AtomicInteger();

	public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class }, new InvocationHandler() {
				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
					if (method.getDeclaringClass() == Object.class) {
						return method.invoke(this, args);
					}
					if (method.getName().equals("glGenTextures") && args[1] instanceof int[]) {
						int[] ids = (int[]) args[1];
						for (int i = 0; i < (Integer) args[0]; i++) {
							ids[(Integer) args[2] + i] = textureIds.incrementAndGet();
						}
					}
					Class<?> type = method.getReturnType();
					return type == int.class ? Integer.valueOf(0) : type == String.class ? "" : null;
				}
			});

	/**
	 * Runs the task on the view's GL thread and waits for it; what it throws is thrown here.
	 */
	public static void onGlThread(GameView view, final Runnable task) {
		final CountDownLatch done = new CountDownLatch(1);
		final Throwable[] failure = new Throwable[1];
		view.queueEvent(new Runnable() {
			public void run() {
				try {
					task.run();
				} catch (Throwable t) {
					failure[0] = t;
				} finally {
					done.countDown();
				}
			}
		});
		try {
			if (!done.await(10, TimeUnit.SECONDS)) {
				throw new IllegalStateException("the GL thread ran nothing for 10 s");
			}
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		if (failure[0] != null) {
			throw new IllegalStateException("on the GL thread", failure[0]);
		}
	}

	public static void surface(final GameView view, final int width, final int height) {
		onGlThread(view, new Runnable() {
			public void run() {
				view.onSurfaceCreated(GL, null);
				view.onSurfaceChanged(GL, width, height);
			}
		});
	}

	public static void frame(final GameView view) {
		onGlThread(view, new Runnable() {
			public void run() {
				view.onDrawFrame(GL);
			}
		});
	}
}
