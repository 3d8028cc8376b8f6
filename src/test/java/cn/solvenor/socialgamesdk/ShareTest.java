/*
 * Robolectric tests of the share list opened from a dialog's share button. Helpers register
 * activities with intent filters in the package manager and open the list. Tests check that rows
 * follow the server's share channels and that picking an app sends the image by ACTION_SEND and
 * uploads it. They also check that the companion app's row leads to a download when that app is
 * missing, and that ShareItemAdapter resets its row views when a view is reused.
 */
package cn.solvenor.socialgamesdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** The share list that the ranking and snapshot dialogs open. */
public class ShareTest extends SdkTest {

	/** Installs an activity that startActivity reaches; the tests check that others are not. */
	private void install(String packageName, String activityName, String label, IntentFilter filter) {
		// Label, package name, activity name and application package are what the package manager
		// needs to list and resolve this activity.
		ActivityInfo info = new ActivityInfo();
		info.nonLocalizedLabel = label;
		info.packageName = packageName;
		info.name = activityName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		// startActivity adds CATEGORY_DEFAULT to implicit intents, so the filter must carry it to
		// match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		ShadowPackageManager pm = shadowOf(activity.getPackageManager());
		pm.addOrUpdateActivity(info);
		pm.addIntentFilterForActivity(new ComponentName(packageName, activityName), filter);
		// From here on, startActivity fails for components that have not been registered.
		shadowOf(activity.getApplication()).checkActivities(true);
	}

	private ListView openShareList(Dialog from) {
		// Idling through screen() lays out the dialog before its share button is clicked.
		screen();
		from.findViewById(R.id.snapshot_share_button).performClick();
		// The share list is the AlertDialog that appears after the click.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		return ShadowDialog.getLatestDialog().findViewById(R.id.share_listview);
	}

	@Test
	public void shareListIsOrderedByTheChannelsAndSendsAndUploadsTheImage() {
		signIn("-1", null, null);
		Crouton.cancelAllCroutons();
		install("com.a", "com.a.SendA", "App A", IntentFilter.create(Intent.ACTION_SEND, "image/*"));
		install("com.b", "com.b.SendB", "App B", IntentFilter.create(Intent.ACTION_SEND, "image/*"));
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addDataScheme("http");
		install("com.browser", "com.browser.Browse", "Browser", web);
		// B gets channel order 1 and the companion app's share activity order 2; App A has no
		// channel. The browser has only a VIEW filter for http, so it should not be listed.
		stub.game("key").addShareChannel("com.b.SendB", "B 的说明", 1);
		stub.game("key").addShareChannel("cn.solvenor.android.activity.GameShareActivity", "来玩的说明", 2);
		stub.game("key").pic = "http://pics.example/banner.png";
		stub.game("key").url = "http://pics.example/event";

		ShakeSnapshot.showOrder(activity);
		Dialog ranking = ShadowDialog.getLatestDialog();
		ListView list = openShareList(ranking);
		assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.banner_img).getVisibility());
		List<HashMap<String, Object>> rows = ((ShareItemAdapter) list.getAdapter()).getData();
		// B comes first, then the companion entry with its desc and installed 0, then A with no
		// desc.
		assertEquals("[App B, 分享到来玩, App A]", names(rows));
		assertEquals("来玩的说明", rows.get(1).get("desc"));
		assertEquals(0, rows.get(1).get("installed"));
		assertNull(rows.get(2).get("desc"));

		// Position 2 is App A. Its intent is ACTION_SEND to that exact component with a JPEG
		// stream. The upload names A's activity as channel, device 1001, and the file length as
		// pic.
		list.performItemClick(list, 2, 2);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(new ComponentName("com.a", "com.a.SendA"), sent.getComponent());
		assertEquals("image/jpeg", sent.getType());
		File image = new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		waitFor(() -> stub.received("game/uploadPic").size() == 1);
		Map<String, String> upload = stub.received("game/uploadPic").get(0).fields;
		assertEquals("com.a.SendA", upload.get("channel"));
		assertEquals("1001", upload.get("deviceId"));
		assertEquals(String.valueOf(image.length()), upload.get("pic"));
		assertTrue(image.length() > 0);

		list = openShareList(ranking);
		// Position 1 is the companion entry, which is not installed. The click opens the download
		// link, sends one device/shareCh report and uploads nothing new.
		list.performItemClick(list, 1, 1);
		assertEquals("http://downloads.example/sdk_share.apk", shadowOf(activity).getNextStartedActivity().getDataString());
		assertEquals(1, stub.received("device/shareCh").size());
		assertEquals(1, stub.received("game/uploadPic").size());
	}

	@Test
	public void missingCompanionAppWithNoChannelIsListedWithTheDownloadMark() {
		signIn("-1", null, null);
		ShakeSnapshot.showOrder(activity);
		ListView list = openShareList(ShadowDialog.getLatestDialog());
		List<HashMap<String, Object>> rows = ((ShareItemAdapter) list.getAdapter()).getData();
		// With no channels and no sharing apps, only the companion entry is listed, marked as not
		// installed.
		assertEquals("[分享到来玩]", names(rows));
		assertEquals(0, rows.get(0).get("installed"));
	}

	private static String names(List<HashMap<String, Object>> rows) {
		List<Object> names = new ArrayList<Object>();
		for (HashMap<String, Object> row : rows) {
			names.add(row.get("name"));
		}
		return names.toString();
	}

	@Test
	public void shareRowShowsItsDescAndDownloadMarkEvenWhenRecycled() {
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		// Row A has no desc and installed 1; row B has a desc and installed 0.
		for (Object[] row : new Object[][] { { "A", null, 1 }, { "B", "说明", 0 } }) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("name", row[0]);
			map.put("desc", row[1]);
			map.put("installed", row[2]);
			map.put("img", new ColorDrawable());
			rows.add(map);
		}
		ShareItemAdapter adapter = new ShareItemAdapter(activity, rows);
		View view = adapter.getView(0, null, null);
		// Without a desc, desc_layout is GONE; with installed 1, the download mark is INVISIBLE.
		assertEquals(View.GONE, view.findViewById(R.id.desc_layout).getVisibility());
		assertEquals(View.INVISIBLE, view.findViewById(R.id.download_img).getVisibility());
		// Reusing the same view for row B must turn both parts back to VISIBLE, so getView has to
		// set every part on each call.
		assertSame(view, adapter.getView(1, view, null));
		assertEquals(View.VISIBLE, view.findViewById(R.id.desc_layout).getVisibility());
		assertEquals("说明", ((TextView) view.findViewById(R.id.desc_txtview)).getText());
		assertEquals(View.VISIBLE, view.findViewById(R.id.download_img).getVisibility());
	}
}
