/*
 * Base for the SDK's Robolectric tests. Before each test, freshGame resets ShakeSnapshot's and
 * ShareListDlgBuilder's static state by reflection. It then keeps answers with keepAnswers, starts
 * a ServerStub on the sdk.stub.port port and sets up a plain Activity; endGame clears notices and
 * stops the stub. The static helpers sign in, pump the main looper until a condition holds, gather
 * shown text, find views and send touches. ExampleRun uses them too.
 */
package cn.solvenor.socialgamesdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.solvenor.socialgamesdk.stubs.ServerStub;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each test starts like a new game process: a fresh SDK, a fresh server stand-in, an Activity. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
	protected ServerStub stub;
	protected Activity activity;

	@Before
	public void freshGame() throws Exception {
		// Private static fields are cleared so state from one test cannot reach the next. If a
		// field is renamed, getDeclaredField throws and every test fails at setup.
		setStatic(ShakeSnapshot.class, "instance", null);
		setStatic(ShakeSnapshot.class, "snap_button", null);
		setStatic(ShakeSnapshot.class, "buttonLastX", 0);
		setStatic(ShakeSnapshot.class, "buttonLastY", 0);
		setStatic(ShareListDlgBuilder.class, "channelResponse", null);
		// Must come before the test's first request, since only requests submitted to this pool
		// are kept.
		keepAnswers();
		stub = new ServerStub(Integer.getInteger("sdk.stub.port"));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void endGame() {
		Crouton.cancelAllCroutons();
		stub.stop();
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/**
	 * async-http 1.4.4 holds a response handler only weakly once its request has run, so a garbage
	 * collection before the main looper runs drops the answer. Keeping the requests keeps them.
	 */
	public static void keepAnswers() {
		// Holds each request strongly for as long as the pool lives, so its handler stays
		// reachable until the looper runs it.
		List<Runnable> requests = new ArrayList<Runnable>();
		// No core threads and a SynchronousQueue mean each request starts on its own thread at
		// once, and idle threads end after 1 s.
		SDKClient.getClient().setThreadPool(new ThreadPoolExecutor(0, Integer.MAX_VALUE, 1, TimeUnit.SECONDS,
				new SynchronousQueue<Runnable>()) {
			@Override
			public Future<?> submit(Runnable request) {
				requests.add(request);
				return super.submit(request);
			}
		});
	}

	/** Starts the game's SDK as the next new device of the given account and waits for sign-in. */
	protected void signIn(String userId, String name, String headerPic) {
		stub.signInNextDeviceAs(userId, name, headerPic);
		// The token from before sign-in; sign-in counts as done once getTK returns a different
		// value, including a change from null.
		String tk = ShakeSnapshot.getTK();
		ShakeSnapshot.onCreate(activity, "key");
		waitFor(() -> !Objects.equals(tk, ShakeSnapshot.getTK()));
	}

	/**
	 * Runs the main looper, where async-http posts its answers, until the condition holds (up to 30 s:
	 * the first request of a run loads the HTTP client into the sandbox, which takes seconds).
	 */
	public static void waitFor(BooleanSupplier condition) {
		// 3000 rounds with a 10 ms sleep come to about 30 s. The condition is checked once more
		// after the loop, so the last state decides.
		for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** All text that the views under root show, one line each. */
	public static String texts(View root) {
		StringBuilder out = new StringBuilder();
		// Only shown TextViews count, so hidden views add nothing; Buttons count as well, being
		// TextViews.
		if (root instanceof TextView && root.isShown()) {
			out.append(((TextView) root).getText()).append('\n');
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				out.append(texts(((ViewGroup) root).getChildAt(i)));
			}
		}
		return out.toString();
	}

	/** The first view of the type under group, depth first. */
	public static <T extends View> T find(ViewGroup group, Class<T> type) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			T found = type.isInstance(child) ? type.cast(child)
					: child instanceof ViewGroup ? find((ViewGroup) child, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** A touch at raw (x, y), as the finger gives it. */
	public static void touch(View view, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, with meta state 0; the event goes straight to
		// dispatchTouchEvent at the given coordinates.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	protected String screen() {
		// Idles first so that posted UI work shows up before the text is read.
		shadowOf(Looper.getMainLooper()).idle();
		return texts(activity.getWindow().getDecorView());
	}
}
