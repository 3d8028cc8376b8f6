/*
 * A game Activity that hosts the SDK. onCreate builds a one-button screen whose button opens the
 * SDK's ranking, then starts the SDK with APP_KEY and registers the shared SnapshotRenderer. The
 * renderer field does the game's own viewport and clear, then forwards each GL surface event and
 * frame to that same SnapshotRenderer. endLevel counts levels and reports each score. onResume,
 * onPause and onDestroy forward to ShakeSnapshot, each on the side of the super call shown.
 */
package cn.solvenor.socialgamesdk.example;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.solvenor.socialgamesdk.ShakeSnapshot;
import cn.solvenor.socialgamesdk.SnapshotRenderer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A game that embeds the SDK: its Activity calls ShakeSnapshot's lifecycle methods, and its GL
 * renderer hands every surface change and frame on to the SDK's SnapshotRenderer.
 */
public class ExampleGame extends Activity {
	/**
	 * Passed to ShakeSnapshot.onCreate; ExampleRun also sends it as the appKey field when it
	 * registers a second device for the same game.
	 */
	public static final String APP_KEY = "example-game";

	/**
	 * One instance, used both by the GL callbacks below and by ShakeSnapshot after
	 * setSnapshotRenderer.
	 */
	private final SnapshotRenderer snapshotRenderer = new SnapshotRenderer();
	/**
	 * Starts at 0 and is raised before each report, so the first level sent is 1.
	 */
	private int level;

	/**
	 * What the game's GL thread runs: on a device the game gives it to its GLSurfaceView; the
	 * example run, with no GL here, calls it with the GL stand-in as that thread would.
	 */
	public final GLSurfaceView.Renderer renderer = new GLSurfaceView.Renderer() {
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			snapshotRenderer.onSurfaceCreated(gl, config);
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			gl.glViewport(0, 0, width, height);
			snapshotRenderer.onSurfaceChanged(gl, width, height);
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			snapshotRenderer.onDrawFrame(gl);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout screen = new LinearLayout(this);
		screen.setOrientation(LinearLayout.VERTICAL);
		Button ranking = new Button(this);
		ranking.setText("排行榜");
		ranking.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShakeSnapshot.showOrder(ExampleGame.this);
			}
		});
		screen.addView(ranking);
		setContentView(screen);

		// Runs after setContentView, so the ranking button is already on screen; the renderer is
		// handed over only once the SDK has been created.
		ShakeSnapshot.onCreate(this, APP_KEY);
		ShakeSnapshot.setSnapshotRenderer(snapshotRenderer);
	}

	/** The end of a level: the score goes to the ranking. */
	public void endLevel(int score) {
		// Example: a first call with 1200 sends level 1, level name "第1关", score 1200 and score
		// text "1200分"; a second call sends level 2.
		level++;
		ShakeSnapshot.sendGameScore(1, "森林", level, "第" + level + "关", score, score + "分");
	}

	@Override
	protected void onResume() {
		super.onResume();
		ShakeSnapshot.onResume(this);
	}

	@Override
	protected void onPause() {
		// The SDK pauses before the Activity and is destroyed before it, the reverse of onResume,
		// where the Activity resumes first.
		ShakeSnapshot.onPause(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		ShakeSnapshot.onDestroy();
		super.onDestroy();
	}
}
