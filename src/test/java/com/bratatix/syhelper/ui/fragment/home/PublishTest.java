/*
 * Walks the publish flow: a slide on home opens the record page, the voice is recorded and
 * replayed, places are picked on the map page, a reward comes from the thanks pages, and the
 * published request is read back as another nearby account. The host's side is set through
 * Robolectric shadows: host() answers the geocoder and grants location, the network provider
 * reports the test's place, and record() writes bytes where the recorder shadow was told to
 * record. holdSearches blocks the HostGeocoder worker so a test can act while a map search is
 * still pending. Each host() call must come before the page that looks places up.
 */
package com.bratatix.syhelper.ui.fragment.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.location.Address;
import android.media.MediaRecorder;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.HostGeocoder;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.bratatix.syhelper.NoMicrophone;
import com.bratatix.syhelper.R;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.ui.MainActivity;
import com.bratatix.syhelper.utils.AudioUtils;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class PublishTest extends HelpTestCase {

	/**
	 * The address line the geocoder answers at the test's place and the text the "my place" field
	 * must show.
	 */
	private static final String HERE = "广东省广州市天河区天河路208号";

	/**
	 * Logs in at this test's place, the geocoder knowing the address there, and slides to publish
	 * (the record page is on its way).
	 */
	private MainActivity slide(JSONObject user) throws Exception {
		// The geocoder and permissions are set before login so the app's first lookup finds them;
		// waiting for a nonzero SYApplication.lat makes sure the reported location was taken
		// before sliding.
		host(address("天河城", HERE, 0));
		MainActivity main = loginAs(user.getString("mobile"));
		fix(0);
		waitFor("the fix", () -> SYApplication.lat != 0);
		View seek = view(main, R.id.slider_seekbar);
		// The drag runs along the seek bar's vertical centre from x 5 to its full width in two
		// moves before the release.
		float y = seek.getHeight() / 2f;
		touch(seek, MotionEvent.ACTION_DOWN, 5, y);
		touch(seek, MotionEvent.ACTION_MOVE, seek.getWidth() / 2f, y);
		touch(seek, MotionEvent.ACTION_MOVE, seek.getWidth(), y);
		touch(seek, MotionEvent.ACTION_UP, seek.getWidth(), y);
		return main;
	}

	/** Holds the record button for the time, the host's recorder writing the sound where it was told. */
	private static void record(MainActivity main, long millis, byte[] sound) throws Exception {
		// audioUtils is still null right after the record page comes in, so the touch waits for
		// it.
		waitFor("the record page's recorder", () -> ((PublishHelpRecordFragment) top(main)).audioUtils != null);
		View button = view(main, R.id.publish_help_recorder);
		touch(button, MotionEvent.ACTION_DOWN, 10, 10);
		// The recorder is private to AudioUtils; reflection reads it so its shadow's output path
		// can be written.
		Field f = AudioUtils.class.getDeclaredField("mRecorder");
		f.setAccessible(true);
		MediaRecorder recorder = (MediaRecorder) f.get(((PublishHelpRecordFragment) top(main)).audioUtils);
		// The file gets these bytes as if the host had recorded them; a later upload of the clip
		// sends exactly them.
		try (FileOutputStream out = new FileOutputStream(shadowOf(recorder).getOutputPath())) {
			out.write(sound);
		}
		// The idle is how long the button is held, which the page measures as the clip's length.
		idle(millis);
		touch(button, MotionEvent.ACTION_UP, 10, 10);
	}

	private static void next(MainActivity main, Class<?> page) {
		// Taps the title bar's right button and waits until the given page is on top.
		view(main, R.id.fragment_top_rightBtn).performClick();
		waitFor(page.getSimpleName(), () -> page.isInstance(top(main)));
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) view(main, id)).getText().toString();
	}

	/** The place list of the map page once it holds the titles. */
	private static ListView places(MainActivity main, String... titles) {
		// Titles are compared sorted, so row order does not matter, but the set must match
		// exactly: extra rows keep the wait going until they leave.
		waitFor("the map", () -> top(main) instanceof MapSelectFragment);
		ListView list = (ListView) view(main, R.id.map_select_listView);
		waitFor(Arrays.toString(titles), () -> {
			String[] shown = new String[list.getAdapter().getCount()];
			for (int i = 0; i < shown.length; i++) {
				shown[i] = ((PoiItemDetail) list.getAdapter().getItem(i)).getTitle();
			}
			Arrays.sort(shown);
			String[] wanted = titles.clone();
			Arrays.sort(wanted);
			return Arrays.equals(shown, wanted);
		});
		// The idle lets the rows be laid out, since pick() taps children, not adapter items.
		idle(100);
		return list;
	}

	/** Taps the place of the list and "done". */
	private static void pick(MainActivity main, ListView list, String title) {
		// Every row with a matching title is tapped, then the title bar's button returns to the
		// publish page.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (title.equals(((TextView) row.findViewById(R.id.map_select_item_title)).getText().toString())) {
				row.findViewById(R.id.map_select_item_selectView).performClick();
			}
		}
		idle(500);
		next(main, PublishHelpFragment.class);
	}

	/** Holds the AMap stand-ins' worker (what was asked of it before is done) until counted down. */
	private static CountDownLatch holdSearches() throws Exception {
		// work() counts held down once the worker runs it, then blocks on release for up to 20 s;
		// the caller returns after held, so the worker is busy until release is counted down or
		// the 20 s pass.
		CountDownLatch held = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		HostGeocoder.run(new HostGeocoder.Task() {
			@Override
			public void work() throws Exception {
				held.countDown();
				release.await(20, TimeUnit.SECONDS);
			}

			@Override
			public void done(int code) {
			}
		});
		held.await();
		return release;
	}

	private JSONObject seenBy(JSONObject other) throws Exception {
		// Asks for page 1 of 30 rows as the other account and takes the first entry, the newest
		// request near it.
		return call("/requests/index", new JSONObject().put("idUser", other.getInt("idUser")).put("page", 1).put("rows", 30))
				.getJSONArray("result").getJSONObject(0);
	}

	@Test
	public void publishARequest() throws Exception {
		JSONObject b = account("阿乙", 0);
		JSONObject c = account("阿丙", 300);
		MainActivity main = slide(b);
		// 2100 ms of holding gives a clip labelled 2 seconds and shows the player.
		record(main, 2100, new byte[] { 1, 2, 3 });
		assertEquals(View.VISIBLE, view(main, R.id.publish_help_player_layout).getVisibility());
		assertEquals("2' ", text(main, R.id.publish_help_player));
		String path = ((PublishHelpRecordFragment) top(main)).audioUtils.getAudioPath();
		playable(path);
		view(main, R.id.publish_help_player).performClick();
		waitPlaying(path);
		view(main, R.id.publish_help_player).performClick(); // again: the clip starts over
		waitPlaying(path);
		// The repeated tap made a new player; the one before it must have ended.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(players.size() - 2)).getState());
		view(main, R.id.publish_help_rerecord).performClick();
		assertEquals(View.VISIBLE, view(main, R.id.publish_help_recorder).getVisibility());
		byte[] sound = { 35, 33, 65, 77, 82, 10, 7, 7 };
		// The second clip, 3100 ms, replaces the first; the server later reports voiceTime 3 and
		// these bytes.
		record(main, 3100, sound);
		next(main, PublishHelpFragment.class);
		waitFor("my place", () -> text(main, R.id.publish_help_my).equals(HERE));

		// The other place, 900 m north, is the only answer for the map page.
		host(address("正佳广场", "广东省广州市天河路228号", 900));
		view(main, R.id.publish_help_other).performClick();
		pick(main, places(main, "正佳广场"), "正佳广场");
		assertEquals("正佳广场", text(main, R.id.publish_help_other));

		view(main, R.id.publish_help_thanks).performClick();
		waitFor("the thanks page", () -> top(main) instanceof PublishHelpThanksFragment);
		GridView grid = (GridView) view(main, R.id.publish_help_thanks_gridView);
		waitFor("the tags", () -> grid.getChildCount() == 6);
		// The third of the six tags is chosen; a custom reward entered afterwards replaces it.
		grid.getChildAt(2).findViewById(R.id.publish_help_thanks_item_text).performClick();
		next(main, PublishHelpFragment.class);
		assertEquals("送你电影票", text(main, R.id.publish_help_thanks));
		view(main, R.id.publish_help_thanks).performClick();
		waitFor("the thanks page", () -> top(main) instanceof PublishHelpThanksFragment);
		view(main, R.id.publish_help_thanks_custom).performClick();
		waitFor("the custom page", () -> top(main) instanceof PublishHelpCustomFragment);
		((EditText) view(main, R.id.feedback_message)).setText("帮我搬箱子");
		next(main, PublishHelpFragment.class);
		assertEquals("帮我搬箱子", text(main, R.id.publish_help_thanks));

		next(main, HomeFragment.class);
		// c, 300 m north, is near enough to see the request, with the picked place as its begin
		// address and HERE as its end.
		JSONObject r = seenBy(c);
		assertEquals(b.getInt("idUser"), r.getInt("idUser"));
		assertEquals("帮我搬箱子", r.getString("reward"));
		assertEquals(HERE, r.getString("endAddress"));
		assertEquals("正佳广场", r.getString("beginAddress"));
		assertEquals(3, r.getInt("voiceTime"));
		assertEquals(0, r.getInt("distance"));
		// The uploaded file holds the bytes of the second recording, so rerecording replaced the
		// first clip.
		try (InputStream in = new URL(fileUrl(r.getString("voicePath"))).openStream()) {
			assertTrue(Arrays.equals(sound, in.readAllBytes()));
		}
	}

	@Test
	public void recordingsUnderTwoSecondsAreRefused() throws Exception {
		MainActivity main = slide(account("阿乙", 0));
		// 1900 ms is under the 2 s minimum: a toast, the start view again and no player.
		record(main, 1900, new byte[] { 1 });
		assertEquals("录音太短, 请重新录音", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, view(main, R.id.publish_help_record_start).getVisibility());
		assertEquals(View.GONE, view(main, R.id.publish_help_player_layout).getVisibility());
		// With no clip the title bar's button refuses with a toast and stays on the record page.
		view(main, R.id.fragment_top_rightBtn).performClick();
		idle(500);
		assertEquals("请说出你的求助", ShadowToast.getTextOfLatestToast());
		assertTrue(top(main) instanceof PublishHelpRecordFragment);
	}

	@Test
	public void leavingTheAppAsTheRecordPageOpens() throws Exception {
		MainActivity main = slide(account("阿乙", 0));
		// The record page comes in, and the user leaves before its animation ends.
		main.getSupportFragmentManager().executePendingTransactions();
		assertNull(((PublishHelpRecordFragment) top(main)).audioUtils);
		Instrumentation host = InstrumentationRegistry.getInstrumentation();
		host.callActivityOnPause(main);
		host.callActivityOnResume(main);
		// After the pause and resume the recorder still appears and a 2100 ms recording works.
		record(main, 2100, new byte[] { 1, 2, 3 });
		assertEquals(View.VISIBLE, view(main, R.id.publish_help_player_layout).getVisibility());
	}

	@Test
	@Config(shadows = NoMicrophone.class)
	public void withoutTheMicrophoneNothingIsRecorded() throws Exception {
		// The list is static, so it is cleared before the test counts recorders.
		NoMicrophone.asked.clear();
		MainActivity main = slide(account("阿乙", 0));
		waitFor("the record page's recorder", () -> ((PublishHelpRecordFragment) top(main)).audioUtils != null);
		View button = view(main, R.id.publish_help_recorder);
		// A 500 ms hold without the microphone ends as a too-short recording.
		touch(button, MotionEvent.ACTION_DOWN, 10, 10);
		idle(500);
		touch(button, MotionEvent.ACTION_UP, 10, 10);
		assertEquals("录音太短, 请重新录音", ShadowToast.getTextOfLatestToast());
		// the permission probe's recorder and the recording's are both let go
		waitFor("the recorders released", () -> NoMicrophone.asked.size() == 2 && NoMicrophone.allReleased());
	}

	@Test
	public void pickPlacesOnTheMap() throws Exception {
		JSONObject b = account("阿乙", 0);
		JSONObject c = account("阿丙", 300);
		MainActivity main = slide(b);
		record(main, 2100, new byte[] { 1, 2, 3 });
		next(main, PublishHelpFragment.class);
		waitFor("my place", () -> text(main, R.id.publish_help_my).equals(HERE));

		// Places 49.7 km north and south: both within the search's 50 km until the map moves north.
		host(address("北站", "北站路", 49700), address("南站", "南站路", -49700));
		view(main, R.id.publish_help_other).performClick();
		ListView list = places(main, "北站", "南站");
		View map = view(main, R.id.map);
		// The worker is held before the drag so the drag's search stays pending while the old rows
		// are tapped.
		CountDownLatch searches = holdSearches();
		// Dragging down 400 px pans the map north, putting the south place outside the 50 km once
		// the search runs.
		touch(map, MotionEvent.ACTION_DOWN, 100, 50);
		touch(map, MotionEvent.ACTION_MOVE, 100, 250);
		touch(map, MotionEvent.ACTION_MOVE, 100, 450);
		touch(map, MotionEvent.ACTION_UP, 100, 450);
		idle(100);
		// The drag's search has begun: the rows still shown can be tapped.
		for (int i = 0; i < list.getChildCount(); i++) {
			list.getChildAt(i).findViewById(R.id.map_select_item_selectView).performClick();
		}
		searches.countDown();
		// After release only the north place remains listed.
		places(main, "北站");

		// Places whose details fail (the host's geocoder gone) are not listed.
		EditText keyword = (EditText) view(main, R.id.map_select_keyword);
		keyword.setText("北站");
		keyword.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The keyword search has been answered; its detail lookups queue behind this hold.
		searches = holdSearches();
		idle(100); // the search answered: its details wait behind the hold
		// With the geocoder absent the queued details fail, and the next hold waits for them to
		// finish.
		ShadowGeocoder.setIsPresent(false);
		searches.countDown();
		searches = holdSearches();
		idle(100);
		assertEquals(0, list.getAdapter().getCount());
		ShadowGeocoder.setIsPresent(true);
		// A search whose details are still to come when the next one starts adds none of them.
		keyword.onEditorAction(EditorInfo.IME_ACTION_DONE);
		searches.countDown();
		searches = holdSearches();
		idle(100);
		Address station = address("东站", "东站路", 1000);
		// The station is 1000 m north and 0.01 degrees east, so the final distance is not a
		// straight north difference.
		station.setLongitude(lng + 0.01);
		host(station);
		keyword.setText("东站");
		keyword.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Releasing lets the older search's details finish, yet only the new search's place is
		// listed.
		searches.countDown();
		pick(main, places(main, "东站"), "东站");
		assertEquals("东站", text(main, R.id.publish_help_other));

		// My place becomes a point 20 m north; opening it fills the keyword with the current
		// address line.
		host(address("天河城", HERE, 20));
		view(main, R.id.publish_help_my).performClick();
		list = places(main, "天河城");
		assertEquals(HERE, text(main, R.id.map_select_keyword));
		pick(main, list, "天河城");
		assertEquals("天河城", text(main, R.id.publish_help_my));

		next(main, HomeFragment.class);
		// The expected distance is computed between the picked begin place and the new end place
		// with the map library's line distance, within 1 m of the server's whole-metre value.
		float d = AMapUtils.calculateLineDistance(new LatLng(lat + 1000 / 111195.0, lng + 0.01), new LatLng(lat + 20 / 111195.0, lng));
		assertEquals(d, seenBy(c).getInt("distance"), 1);
	}
}
