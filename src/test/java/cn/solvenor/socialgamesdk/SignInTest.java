/*
 * Robolectric tests that drive ShakeSnapshot's sign-in and score upload, and SDKClient's raw
 * calls, against the local ServerStub. Each test checks both what the stub received, through
 * stub.received and stub.game, and what the SDK stored or showed. The expected ids follow from the
 * stub's numbering: the first appKey it meets gets gameId 101, and the first device gets deviceId
 * 1001. HTTP replies arrive asynchronously, so tests wait with waitFor before asserting.
 */
package cn.solvenor.socialgamesdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import cn.solvenor.socialgamesdk.response.UserGameResponse;
import cn.solvenor.socialgamesdk.stubs.ServerStub;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/** Sign-in at start, score upload and plain server calls. */
public class SignInTest extends SdkTest {

	@Test
	public void signInStoresTheIdsTheServerGave() {
		signIn("-1", null, null);
		// Index 0 is the sign-in this call made, because the stub records every request in arrival
		// order.
		Map<String, String> sent = stub.received("device/insert").get(0).fields;
		for (String field : new String[] { "brand", "model", "osVersion", "dpi", "width", "height" }) {
			assertNotNull(field, sent.get(field));
		}
		assertEquals("key", sent.get("appKey"));
		// 320 matches the window width that SnapshotTest also traces the button's default place
		// against.
		assertEquals("320", sent.get("width"));
		// stub.game returns the Game already made for an appKey, so these are the ids the stub
		// sent back.
		ServerStub.Game game = stub.game("key");
		assertEquals(game.gameId, ShakeSnapshot.getGameId());
		assertEquals(game.playingGameId, ShakeSnapshot.getPlayingGameId());
		// The stub numbers devices from 1001 in the order it first meets them, so a single sign-in
		// gets 1001.
		assertEquals("1001", ShakeSnapshot.getDeviceId());
		assertEquals("-1", ShakeSnapshot.getUserId());
		assertEquals(1, ShakeSnapshot.getRangMode());
		assertEquals("key", ShakeSnapshot.getAppKey());
		// The stub's tk is a random UUID string of 36 characters with hyphens, so this shows the
		// token was kept whole.
		assertEquals(36, ShakeSnapshot.getTK().length());
	}

	@Test
	public void welcomeNoticeFollowsTheUserId() throws Exception {
		signIn("-1", null, null);
		// A userId of -1 gives this welcome notice with a button that must open the download page
		// through ACTION_VIEW.
		assertTrue(screen().contains("欢迎来玩游戏"));
		activity.findViewById(R.id.right_imgbtn).performClick();
		Intent download = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://downloads.example/sdk_popup.apk", download.getDataString());

		// The stub gives an account only to a device it has not seen before (keyed by mac and
		// imei), so each case restarts before signing in with the next userId.
		endGame();
		freshGame();
		signIn("0", null, null);
		assertTrue(screen().contains("你还是无名氏"));

		endGame();
		freshGame();
		signIn("42", "Alice", "http://pics.example/alice.png");
		// A member with a name gets the name on its own line above the greeting, and the head
		// frame is shown.
		assertTrue(screen().contains("Alice\n欢迎和大家一起来玩"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.head_boarder).getVisibility());
	}

	@Test
	public void failedSignInShowsTheFailureNotices() throws Exception {
		// With the stub stopped no connection can be made, so sign-in ends in the network-failure
		// notice.
		stub.stop();
		ShakeSnapshot.onCreate(activity, "key");
		waitFor(() -> screen().contains("网络连接失败，请稍后重试"));

		// An error body from the server: this one lacks the appKey.
		stub = new ServerStub(Integer.getInteger("sdk.stub.port"));
		// Clears the notice left by the first attempt, so the waits below can only match new ones.
		Crouton.cancelAllCroutons();
		// Without an appKey the stub answers 400 with msg "missing appKey"; Gson leaves out the
		// null code, so the body ends right after msg.
		ShakeSnapshot.onCreate(activity, null);
		waitFor(() -> screen().contains("网络连接失败"));
		// Six seconds of main-looper time pass, so the login-failure notice queued behind the
		// network notice can come on screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		waitFor(() -> screen().contains("登陆失败{\"success\":false,\"msg\":\"missing appKey\""));
		assertNull(ShakeSnapshot.getUserId());
	}

	@Test
	public void scoreArrivesWithEveryField() {
		signIn("42", "Alice", null);
		ShakeSnapshot.sendGameScore(1, "forest", 2, "level 2", 300, "points");
		waitFor(() -> stub.received("game/score").size() == 1);
		// A TreeMap sorts the fields by name, so the expected text does not depend on the order
		// the client posted them.
		assertEquals("{deviceId=1001, gameId=" + stub.game("key").gameId + ", level=2, levelName=level 2, "
				+ "scene=1, sceneName=forest, score=300, scoreName=points, userId=42}",
				new TreeMap<>(stub.received("game/score").get(0).fields).toString());
	}

	@Test
	public void scoreBeforeTheIdsAreKnownSignsInFirst() {
		// onCreate only starts the sign-in, so the score is sent before any ids have come back.
		ShakeSnapshot.onCreate(activity, "key");
		ShakeSnapshot.setSnapshotRenderer(new SnapshotRenderer());
		ShakeSnapshot.sendGameScore(1, "forest", 2, "level 2", 300, "points");
		waitFor(() -> stub.received("game/score").size() == 1);
		// The stub keys devices by mac and imei, so the second device/insert gets the same
		// deviceId, 1001, and not 1002.
		assertEquals(2, stub.received("device/insert").size());
		assertEquals("1001", stub.received("game/score").get(0).fields.get("deviceId"));
	}

	@Test
	public void doGetReachesTheServerAndParsesItsAnswer() {
		RequestParams params = new RequestParams();
		params.put("appKey", "key");
		// A one-element array lets the anonymous handler pass the body out, since it can only
		// capture effectively final locals.
		String[] answer = new String[1];
		SDKClient.doGet("device/insert", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int status, String content) {
				answer[0] = content;
			}
		});
		waitFor(() -> answer[0] != null);
		UserGameResponse response = SDKClient.ParserJSON(UserGameResponse.class, answer[0]);
		assertTrue(response.success);
		assertEquals(stub.game("key").gameId, response.code.gameId);
		// No signIn ran here, so this is the stub's initial account.
		assertEquals("-1", response.code.userId);
		// Truncated JSON must give null rather than throw.
		assertNull(SDKClient.ParserJSON(UserGameResponse.class, "{\"success\":"));
	}
}
