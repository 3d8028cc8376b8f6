/*
 * Robolectric tests of the ranking dialog opened by ShakeSnapshot.showOrder, each on SdkTest's
 * fresh SDK, Activity and ServerStub. Helpers sign in, post other players' scores through
 * SDKClient with chosen device and user ids, and post the player's own score. They then open the
 * ranking and wait for an exact row count. The tests check row order and crowns, the own-row
 * highlight and scroll, the notices for a missing own score and for no network, challenges sent to
 * the server, and links that need the companion app.
 */
package cn.solvenor.socialgamesdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The ranking dialog, challenges from it and its links into the companion app. */
public class RankingTest extends SdkTest {

	/** Signs in and clears the welcome notice, which would hold the notice queue. */
	private void join(String userId, String name, String headerPic) {
		signIn(userId, name, headerPic);
		Crouton.cancelAllCroutons();
	}

	/** Scores of other players: {userId, deviceId, score} each. */
	private void othersScore(String[]... players) {
		// Counting first and waiting for before + n keeps the wait correct whatever scores the
		// test already sent.
		int before = stub.received("game/score").size();
		for (String[] p : players) {
			// Each score carries its own deviceId and userId, so the server ranks it as a separate
			// player; scene, level and score text are the same for all.
			SDKClient.sendGameScore(activity, 1, "沙漠", 9, "第9关", Integer.parseInt(p[2]), "9000分", p[1],
					ShakeSnapshot.getGameId(), p[0]);
		}
		waitFor(() -> stub.received("game/score").size() == before + players.length);
	}

	private void myScore(int score) {
		int before = stub.received("game/score").size();
		ShakeSnapshot.sendGameScore(1, "沙漠", 9, "第9关", score, "9000分");
		waitFor(() -> stub.received("game/score").size() == before + 1);
	}

	private LinearLayout openRanking(int rows) {
		ShakeSnapshot.showOrder(activity);
		LinearLayout list = ShadowDialog.getLatestDialog().findViewById(R.id.ranking_list_layout);
		// Waits for the exact row count, so a list still filling is never read early.
		waitFor(() -> list.getChildCount() == rows);
		return list;
	}

	private static int resId(View image) {
		Drawable drawable = ((ImageView) image).getDrawable();
		// 0 when the image has no drawable, else the resource id the drawable was loaded from.
		return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
	}

	private View orderButton(int id) {
		return ShadowDialog.getLatestDialog().findViewById(id);
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void rankingListsTheScoresWithCrownsAndTheOwnRow() {
		// Signs in with userId -1; as RulesTest shows, such a player's own row is matched by
		// device rather than by userId.
		join("-1", null, null);
		// Six scores above 300 put the player's own score at rank 7.
		othersScore(new String[] { "7", "2001", "600" }, new String[] { "8", "2002", "500" },
				new String[] { "0", "2003", "400" }, new String[] { "9", "2004", "350" },
				new String[] { "10", "2005", "320" }, new String[] { "11", "2006", "310" });
		myScore(300);
		LinearLayout list = openRanking(7);
		for (int i = 0; i < 7; i++) {
			View row = list.getChildAt(i);
			assertEquals(String.valueOf(i + 1), ((TextView) row.findViewById(R.id.order_txtview)).getText());
			View crown = row.findViewById(R.id.level_imgview);
			// Only the first three rows carry a crown, showing first, second and third in that
			// order.
			assertEquals(i < 3, crown != null);
			if (crown != null) {
				assertEquals(new int[] { R.drawable.first, R.drawable.second, R.drawable.third }[i], resId(crown));
			}
			// Only row 7, the player's own, has a background on border_layout.
			assertEquals(i == 6, row.findViewById(R.id.border_layout).getBackground() != null);
			assertTrue(row.findViewById(R.id.name_txtview).getWidth() > 0);
			// On the xhdpi 360x640 dp screen, each name gets some width and the challenge image
			// stays inside its row.
			assertTrue(row.findViewById(R.id.pk_imgview).getRight() <= row.getWidth());
		}
		// The own row's rank text joins scene, level and score text, the mode-1 form that
		// RulesTest checks on RankDetail.getRankString.
		assertEquals("沙漠-第9关-9000分", ((TextView) list.getChildAt(6).findViewById(R.id.rank_txtview)).getText());
		// For this player, the own row shows the fillinfo image in place of a challenge image.
		assertEquals(R.drawable.fillinfo, resId(list.getChildAt(6).findViewById(R.id.pk_imgview)));
		// Idling lets the list scroll down to the own row, which lies below the first screen.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((View) list.getParent()).getScrollY() > 0);
		assertFalse(screen().contains("暂时未获得你的成绩"));

		// Both the cancel button and the back button close the dialog.
		orderButton(R.id.snapshot_cancel_button).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		ShakeSnapshot.showOrder(activity);
		orderButton(R.id.orderdlg_back_button).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void rankingWithoutOwnScoreOrOfflineShowsANotice() {
		join("-1", null, null);
		othersScore(new String[] { "7", "2001", "600" }, new String[] { "8", "2002", "500" });
		openRanking(2);
		assertTrue(screen().contains("暂时未获得你的成绩"));

		ShadowDialog.getLatestDialog().dismiss();
		Crouton.cancelAllCroutons();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, showOrder shows the offline notice and no dialog, and sends no
		// second ranking request, so the count stays 1.
		shadowOf(cm).setActiveNetworkInfo(null);
		ShakeSnapshot.showOrder(activity);
		assertTrue(screen().contains("网络连接不成功，请先核实网络设置是否正常吧"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, stub.received("game/ranking").size());
	}

	@Test
	public void memberChallengesAnotherPlayer() {
		join("42", "Alice", null);
		othersScore(new String[] { "7", "2001", "600" });
		myScore(300);
		LinearLayout list = openRanking(2);
		// For a member, the challenge image on the own row is invisible.
		assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.pk_imgview).getVisibility());
		list.getChildAt(0).findViewById(R.id.pk_imgview).performClick();
		waitFor(() -> screen().contains("发起挑战成功"));
		assertEquals(128, stub.received("playWith").get(0).bodyLength);
		// The challenge is also recorded as game/pk, naming the challenger, the challenged player
		// and the game.
		waitFor(() -> stub.received("game/pk").size() == 1);
		Map<String, String> pk = stub.received("game/pk").get(0).fields;
		assertEquals("42", pk.get("userId"));
		assertEquals("7", pk.get("relatedUserId"));
		assertEquals(ShakeSnapshot.getGameId(), pk.get("gameId"));
	}

	@Test
	public void challengeIsRefusedToNonMembersAndForUnboundPlayers() throws Exception {
		join("-1", null, null);
		othersScore(new String[] { "7", "2001", "600" });
		myScore(300);
		// A player signed in as -1 only gets the failure notice on a challenge.
		openRanking(2).getChildAt(0).findViewById(R.id.pk_imgview).performClick();
		assertTrue(screen().contains("发起请求失败"));

		// endGame and freshGame start a new game process, so the second case begins with a new
		// sign-in.
		endGame();
		freshGame();
		join("42", "Alice", null);
		// The challenged player has userId 0, so the click shows the retry notice and neither
		// playWith nor game/pk is sent.
		othersScore(new String[] { "0", "2001", "600" });
		myScore(300);
		openRanking(2).getChildAt(0).findViewById(R.id.pk_imgview).performClick();
		assertTrue(screen().contains("请稍候再试"));
		assertTrue(stub.received("playWith").isEmpty());
		assertTrue(stub.received("game/pk").isEmpty());
	}

	@Test
	public void linksIntoTheCompanionAppOrItsInstallPrompt() {
		Application app = RuntimeEnvironment.getApplication();
		// With checkActivities on, startActivity fails for components that are not installed. So
		// each link below shows an install notice and starts nothing.
		shadowOf(app).checkActivities(true);
		join("42", "Alice", null);
		othersScore(new String[] { "7", "2001", "600" });
		LinearLayout list = openRanking(1);
		for (View link : new View[] { orderButton(R.id.orderdlg_yaoqin_button), orderButton(R.id.readmore_imgview),
				orderButton(R.id.orderdlg_message_button), list.getChildAt(0).findViewById(R.id.head_breviarypic) }) {
			Crouton.cancelAllCroutons();
			link.performClick();
			assertTrue(screen().contains("先安装\"来玩\"到最新版本!") || screen().contains("安装绑定\"来玩\"会员"));
			assertNull(shadowOf(activity).getNextStartedActivity());
		}

		String friends = "cn.solvenor.android.activity.FriendListActivity";
		// Once the companion app's friend list is installed, the invite button starts it with a
		// jsonip extra. The extra holds t 3, the user id 42, and the game's playing id, package
		// and name.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("cn.solvenor.android", friends));
		orderButton(R.id.orderdlg_yaoqin_button).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(friends, started.getComponent().getClassName());
		assertEquals("{\"t\":3,\"u\":{\"u\":42},\"g\":{\"g\":" + ShakeSnapshot.getPlayingGameId()
				+ ",\"p\":\"cn.solvenor.socialgamesdk\",\"n\":\"社交游戏SDK\"}}", started.getStringExtra("jsonip"));
	}
}
