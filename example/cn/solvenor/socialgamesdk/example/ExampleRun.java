/*
 * Drives ExampleGame through one session under Robolectric, against a ServerStub on the
 * sdk.stub.port port, and prints what each screen shows. It signs in and reports two scores. It
 * adds a second device and its score by direct HTTP posts. It takes a snapshot through the
 * floating ImageButton and a GL frame, closes the snapshot dialog, then opens the ranking and
 * marks the row that has a background. Finally it lists every request the ServerStub recorded.
 * keepAnswers must run before any request, and the stub is stopped in finally even when a step
 * fails.
 */
package cn.solvenor.socialgamesdk.example;

import static cn.solvenor.socialgamesdk.SdkTest.find;
import static cn.solvenor.socialgamesdk.SdkTest.keepAnswers;
import static cn.solvenor.socialgamesdk.SdkTest.texts;
import static cn.solvenor.socialgamesdk.SdkTest.touch;
import static cn.solvenor.socialgamesdk.SdkTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import cn.solvenor.socialgamesdk.R;
import cn.solvenor.socialgamesdk.ShakeSnapshot;
import cn.solvenor.socialgamesdk.stubs.GlStub;
import cn.solvenor.socialgamesdk.stubs.ServerStub;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays ExampleGame once, with Robolectric as the host and the server stand-in as the SDK's
 * server, and prints what each screen shows: mvn -B test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun {

	@Test
	public void play() throws Exception {
		keepAnswers();
		ServerStub server = new ServerStub(Integer.getInteger("sdk.stub.port"));
		// The next device to register signs in as this account; the welcome notice then shows the
		// account name, which the waitFor below polls for.
		server.signInNextDeviceAs("42", "小明", null);
		try {
			ActivityController<ExampleGame> controller = Robolectric.buildActivity(ExampleGame.class).setup();
			ExampleGame game = controller.get();
			View screen = game.getWindow().getDecorView();
			waitFor(() -> texts(screen).contains("小明"));
			print("Welcome notice", texts(screen));
			// Cleared so the welcome notice does not hold back later notices.
			Crouton.cancelAllCroutons();

			game.endLevel(1200);
			game.endLevel(800);
			// The scores are sent asynchronously, so the test waits until both reports have
			// reached the server before posting the other device's score.
			waitFor(() -> server.received("game/score").size() == 2);
			// A friend's phone plays the same game.
			server.signInNextDeviceAs("7", "小红", null);
			// Registered over HTTP past the SDK, so the server sees a second device with the same
			// appKey; its score then names userId 7 and the game's id.
			post("device/insert", "mac", "friend-phone", "appKey", ExampleGame.APP_KEY);
			post("game/score", "deviceId", "1002", "userId", "7", "gameId", ShakeSnapshot.getGameId(), "score", "1000",
					"sceneName", "森林", "levelName", "第1关", "scoreName", "1000分");

			// GlStub.create supplies the GL10 the renderer calls; the 800x480 surface change
			// reaches SnapshotRenderer before any frame.
			GL10 gl = GlStub.create();
			game.renderer.onSurfaceChanged(gl, 800, 480);
			ImageButton snapButton = find((ViewGroup) screen, ImageButton.class);
			// A down and an up at the same raw point (200, 150) make a tap on the snapshot button.
			// The frame drawn after it and 1.5 s of main-looper time lead to the dialog read
			// below.
			touch(snapButton, MotionEvent.ACTION_DOWN, 200, 150);
			touch(snapButton, MotionEvent.ACTION_UP, 200, 150);
			game.renderer.onDrawFrame(gl);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
			Dialog snapshot = ShadowDialog.getLatestDialog();
			// Takes the first .jpg in the app's files directory as the saved snapshot.
			File file = game.getFilesDir().listFiles((dir, name) -> name.endsWith(".jpg"))[0];
			BitmapFactory.Options size = new BitmapFactory.Options();
			// inJustDecodeBounds fills only outWidth and outHeight, without decoding pixels.
			size.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), size);
			print("Snapshot dialog", "image shown: " + snapshot.findViewById(R.id.snapshot_image_view).isShown()
					+ "\nfile: " + file + "\nsize: " + size.outWidth + "x" + size.outHeight + ", " + file.length() + " bytes");
			snapshot.findViewById(R.id.closedlg_imgview).performClick();
			// Reports whether closing the dialog leaves the file on disk.
			print("Snapshot dialog closed", "file still there: " + file.exists());

			// The first Button under the decor view is the game's ranking button.
			find((ViewGroup) screen, Button.class).performClick();
			LinearLayout rows = ShadowDialog.getLatestDialog().findViewById(R.id.ranking_list_layout);
			waitFor(() -> rows.getChildCount() > 0);
			StringBuilder ranking = new StringBuilder();
			for (int i = 0; i < rows.getChildCount(); i++) {
				View row = rows.getChildAt(i);
				// Only the player's own row has a background, which RankingTest also checks on
				// border_layout.
				ranking.append(texts(row).replace('\n', ' '))
						.append(row.getBackground() != null ? "  <- own row" : "").append('\n');
			}
			print("Ranking", ranking.toString());
			// pause, stop and destroy reach ShakeSnapshot.onPause and onDestroy before the request
			// list is printed.
			controller.pause().stop().destroy();

			StringBuilder received = new StringBuilder();
			for (ServerStub.Request request : server.received) {
				received.append(request).append('\n');
			}
			print("The server stand-in received", received.toString());
		} finally {
			server.stop();
		}
	}

	private static void print(String title, String text) {
		System.out.println("== " + title + "\n" + text.trim() + "\n");
	}

	/**
	 * Sends a form POST to sdk.base_url + name. Fields come in name/value pairs, and each value is
	 * URL-encoded in UTF-8. Example: ("mac", "friend-phone", "appKey", "example-game") gives
	 * mac=friend-phone&appKey=example-game. The fields need an even count.
	 */
	private static void post(String name, String... fields) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("sdk.base_url") + name).openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
		// Reading the response makes the request complete, and it throws on an HTTP error status;
		// closing the stream releases the connection.
		connection.getInputStream().close();
	}
}
