/*
 * Robolectric tests for the floating snapshot button, the GL capture path, the capture helpers and
 * the dismissal of ShakeSnapshot's dialogs. They run in native graphics mode so that saved bitmaps
 * hold real pixels. The helpers read the button's place from its RelativeLayout margins and its
 * saved place from the "data" preferences; the expected values are traced against a 320 by 470
 * window. The GL tests call the renderer's hooks in order (surface size, then takeSnapshot, then a
 * drawn frame) and feed it GlStub's known four-colour frame.
 */
package cn.solvenor.socialgamesdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.solvenor.socialgamesdk.stubs.GlStub;
import cn.solvenor.socialgamesdk.utils.SnapshotUtils;

import java.io.File;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The floating button, the GL snapshot and its dialog, the capture helpers, shutdown. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SnapshotTest extends SdkTest {

	/**
	 * Idles the main looper first so that posted additions and layouts take effect; it gives null
	 * when the window holds no ImageButton, which the rotation case relies on.
	 */
	private ImageButton button() {
		shadowOf(Looper.getMainLooper()).idle();
		return find((ViewGroup) activity.getWindow().getDecorView(), ImageButton.class);
	}

	private static String position(View view) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		return params.leftMargin + "," + params.topMargin;
	}

	/**
	 * Mode 0 is MODE_PRIVATE, and buttonx and buttony in this file hold the saved button place.
	 */
	private SharedPreferences saved() {
		return activity.getSharedPreferences("data", 0);
	}

	@Test
	public void onResumePlacesTheButtonInItsActivityAtTheSavedOrDefaultPosition() throws Exception {
		ShakeSnapshot.onResume(activity);
		// With nothing saved, the default is x = 320 - 150 = 170 and y = 470 / 4 = 117, because
		// integer division drops the half.
		assertEquals((320 - 150) + "," + (470 / 4), position(button()));

		endGame();
		freshGame();
		saved().edit().putInt("buttonx", 10).putInt("buttony", 20).commit();
		ShakeSnapshot.onResume(activity);
		assertEquals("10,20", position(button()));

		// a new Activity of the game, as after a rotation, takes the button over
		Activity rotated = Robolectric.buildActivity(Activity.class).setup().get();
		ShakeSnapshot.onResume(rotated);
		assertEquals("10,20", position(find((ViewGroup) rotated.getWindow().getDecorView(), ImageButton.class)));
		// The old activity no longer holds a button.
		assertNull(button());
	}

	@Test
	public void dragKeepsTheButtonOnScreenAndSavesWhereItIs() {
		ShakeSnapshot.addSnapButton(activity);
		ImageButton button = button();
		int width = button.getWidth(), height = button.getHeight();
		assertTrue(width > 0);
		touch(button, MotionEvent.ACTION_DOWN, 200, 150);
		// Moving from (200,150) to (600,-300) overshoots to the right and upward, so the button is
		// clamped to x = 320 - width and y = 0.
		touch(button, MotionEvent.ACTION_MOVE, 600, -300);
		assertEquals((320 - width) + ",0", position(button));
		button(); // lays the button out where it moved
		// The reverse overshoot clamps the button to x = 0 and y = 470 - height.
		touch(button, MotionEvent.ACTION_MOVE, -300, 900);
		assertEquals("0," + (470 - height), position(button));
		touch(button, MotionEvent.ACTION_UP, -300, 900);
		assertEquals(470 - height, saved().getInt("buttony", -1));

		// onPause must write the place again even after the preferences have been cleared.
		saved().edit().clear().commit();
		ShakeSnapshot.onPause(activity);
		assertEquals(0, saved().getInt("buttonx", -1));
		assertEquals(470 - height, saved().getInt("buttony", -1));
		// A drag does not count as a tap, so no snapshot dialog opened.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void tapOnTheButtonTakesASnapshot() {
		ShakeSnapshot.onCreate(activity, "key");
		SnapshotRenderer renderer = new SnapshotRenderer();
		ShakeSnapshot.setSnapshotRenderer(renderer);
		ShakeSnapshot.addSnapButton(activity);
		ImageButton button = button();
		touch(button, MotionEvent.ACTION_DOWN, 200, 150);
		// A move of 3 and 2 pixels between down and up still counts as a tap and takes a snapshot.
		touch(button, MotionEvent.ACTION_UP, 203, 152);
		assertNotNull(renderer.getFilePath());
		assertTrue(ShadowDialog.getLatestDialog() instanceof SnapshotDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void glSnapshotIsSavedShownAndDeletedOnClose() {
		ShakeSnapshot.onCreate(activity, "key");
		SnapshotRenderer renderer = new SnapshotRenderer();
		ShakeSnapshot.setSnapshotRenderer(renderer);
		GL10 gl = GlStub.create();
		// A 640 by 400 surface comes out as a 480 by 300 file, which is three quarters in each
		// direction.
		renderer.onSurfaceChanged(gl, 640, 400);
		// The snapshot is requested before the frame is drawn, because the pixels are read during
		// onDrawFrame.
		ShakeSnapshot.takeSnapshot(activity);
		renderer.onDrawFrame(gl);

		File file = new File(renderer.getFilePath());
		Bitmap saved = BitmapFactory.decodeFile(file.getPath());
		assertEquals(480, saved.getWidth());
		assertEquals(300, saved.getHeight());
		// Each point is at the centre of one quarter, so each of GlStub's four colours is checked
		// once, and an upside-down or mirrored save fails.
		for (int[] at : new int[][] { { 120, 75 }, { 360, 75 }, { 120, 225 }, { 360, 225 } }) {
			int expected = GlStub.frameColor(at[0], at[1], 480, 300), actual = saved.getPixel(at[0], at[1]);
			// Blue, green and red bytes are compared within 40 and alpha is skipped, so small
			// scaling changes pass but a swapped channel or a lost flip differs by 255.
			for (int shift = 0; shift < 24; shift += 8) {
				assertEquals((expected >> shift) & 0xff, (actual >> shift) & 0xff, 40);
			}
		}

		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog's image is checked after 1.5 seconds of main-looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(dialog.findViewById(R.id.snapshot_image_view).isShown());
		assertFalse(dialog.findViewById(R.id.snapshot_tips_text_view).isShown());
		// Closing the dialog must also delete the saved file.
		dialog.findViewById(R.id.closedlg_imgview).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(file.exists());
	}

	@Test
	public void snapshotWithoutAFrameShowsTheFailure() {
		ShakeSnapshot.onCreate(activity, "key");
		// No surface size and no frame are given, so the capture fails and the dialog shows the
		// failure text instead of an image.
		ShakeSnapshot.setSnapshotRenderer(new SnapshotRenderer());
		ShakeSnapshot.takeSnapshot(activity);
		Dialog dialog = ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals("Sorry!截图失败啦！", ((TextView) dialog.findViewById(R.id.snapshot_tips_text_view)).getText());
		assertFalse(dialog.findViewById(R.id.snapshot_image_view).isShown());
	}

	@Test
	public void captureHelpersReturnTheBitmapOfAViewOrTheWindow() {
		TextView view = new TextView(activity);
		// A view that was never laid out has no size and gives null.
		assertNull(SnapshotUtils.takeSnapshot(view));
		view.measure(View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 50, 30);
		Bitmap bitmap = SnapshotUtils.takeSnapshot(view);
		assertEquals(50, bitmap.getWidth());
		assertEquals(30, bitmap.getHeight());

		View window = activity.getWindow().getDecorView();
		android.graphics.Rect frame = new android.graphics.Rect();
		window.getWindowVisibleDisplayFrame(frame);
		Bitmap screen = SnapshotUtils.takeSnapshot(activity);
		assertEquals(window.getWidth(), screen.getWidth());
		// The window capture leaves out the rows above the visible frame's top, so its height is
		// the decor height minus frame.top.
		assertEquals(window.getHeight() - frame.top, screen.getHeight());
	}

	@Test
	public void onDestroyDismissesTheDialogs() {
		signIn("-1", null, null);
		ShakeSnapshot.setSnapshotRenderer(new SnapshotRenderer());
		// takeSnapshot and showOrder each leave one dialog showing, and onDestroy must dismiss
		// both.
		ShakeSnapshot.takeSnapshot(activity);
		ShakeSnapshot.showOrder(activity);
		assertEquals(2, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
		ShakeSnapshot.onDestroy();
		assertEquals(0, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
	}
}
