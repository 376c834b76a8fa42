/*
 * Covers ChatFragment between two friends set up by ChatTestCase. The tests send faces, text,
 * photos and voice, and show and play what the peer sends. They also leave the page while the
 * server is held, keep only the latest tapped voice clip playing, and page through older history
 * by pulling the list down. What the app sends is read back from the peer with nextMessage, and
 * the rows shown are read with last and rows. Playback is watched through ShadowMediaPlayer's
 * create listener, which each test sets before any player is made.
 */
package com.bratatix.syhelper.ui.fragment.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.bratatix.syhelper.ChatTestCase;
import com.bratatix.syhelper.NoMicrophone;
import com.bratatix.syhelper.R;
import com.bratatix.syhelper.RelayPeer;
import com.bratatix.syhelper.ui.MainActivity;
import com.bratatix.syhelper.ui.fragment.home.FriendProfileFragment;

import com.bratatix.syhelper.ui.fragment.personal.PhotoViewFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class ChatFragmentTest extends ChatTestCase {

	@Test
	public void sendsFacesTextPhotosAndVoice() throws Exception {
		twoFriends();
		MainActivity main = loginAs(me.getString("mobile"));
		ChatFragment chat = openChat(main);
		View v = chat.getView();
		// no history yet: pulling down finds no older page and ends
		ListView list = v.findViewById(R.id.chat_fragment_sylistview);
		// A press at y 20 dragged to y 700 pulls the list's refresh header open; with no history
		// the header must come back to its idle pull-down text.
		touch(list, MotionEvent.ACTION_DOWN, 50, 20);
		touch(list, MotionEvent.ACTION_MOVE, 50, 300);
		touch(list, MotionEvent.ACTION_MOVE, 50, 700);
		touch(list, MotionEvent.ACTION_UP, 50, 700);
		waitFor("the pull to end", () -> "下拉刷新".equals(text(list, R.id.refresh_prepareView)));
		// a face from the face pages (the third of the first page), then text
		v.findViewById(R.id.chat_fragment_faceCB).performClick();
		idle(100);
		ViewPager pager = v.findViewById(R.id.chat_fragment_vp);
		GridView page = (GridView) pager.getChildAt(pager.getChildCount() - 1);
		// Clicking grid position 2 inserts that face's code into the input, so the text sent below
		// is expected to start with [f003].
		page.performItemClick(page.getChildAt(2), 2, 2);
		type(v, "你好");
		JSONObject got = peer.nextMessage();
		assertEquals("[f003]你好", got.getString("text"));
		// The sender's nick travels in userData as a JSON string, so it is parsed a second time.
		assertEquals("小明", new JSONObject(got.getString("userData")).getString("nick"));
		waitFor("the sent row", () -> "[f003]你好".equals(last(chat).getData()));
		// a photo from the gallery, one from the camera
		for (int button : new int[] {R.id.chat_fragment_photoBtn, R.id.chat_fragment_shootBtn}) {
			v.findViewById(R.id.chat_fragment_addCB).performClick();
			v.findViewById(button).performClick();
			answerImage(main, Color.RED);
			got = peer.nextMessage();
			assertEquals("IMAGE", got.getString("type"));
			assertTrue(RelayPeer.fetch(got.getString("remoteUrl")).length > 0);
		}
		waitFor("the sent photo row", () -> "image".equals(last(chat).getType()));
		// hold to talk, release to send
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every MediaPlayer created from here on is collected, so the test can check below that
		// each one reached END, that is, was released.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		v.findViewById(R.id.chat_fragment_audioCB).performClick();
		View talk = v.findViewById(R.id.chat_fragment_audioBtn);
		touch(talk, MotionEvent.ACTION_DOWN, 10, 10);
		// speak feeds 3 seconds of sound through the fragment's private mAudioUtils and returns
		// the bytes; the peer must get duration 3 and exactly those bytes.
		byte[] voice = speak(field(chat, "mAudioUtils"), 3);
		touch(talk, MotionEvent.ACTION_UP, 10, 10);
		got = peer.nextMessage();
		assertEquals(3, got.getInt("duration"));
		assertArrayEquals(voice, RelayPeer.fetch(got.getString("remoteUrl")));
		waitFor("the sent voice row", () -> "audio".equals(last(chat).getType()));
		assertTrue(!players.isEmpty() && players.stream().allMatch(p -> shadowOf(p).getState() == ShadowMediaPlayer.State.END));
		// slide away to cancel: nothing is sent before the next text
		touch(talk, MotionEvent.ACTION_DOWN, 10, 10);
		speak(field(chat, "mAudioUtils"), 2);
		// Dragging to y -100, above the button, before releasing cancels the take; the next
		// message the peer gets must be the typed text, so no voice went out.
		touch(talk, MotionEvent.ACTION_MOVE, 10, -100);
		touch(talk, MotionEvent.ACTION_UP, 10, -100);
		v.findViewById(R.id.chat_fragment_audioCB).performClick();
		type(v, "再见");
		assertEquals("再见", peer.nextMessage().getString("text"));
	}

	@Test
	@Config(shadows = NoMicrophone.class)
	public void talkingWithoutTheMicrophoneSendsNothing() throws Exception {
		// NoMicrophone.asked is static, so it is cleared before this test counts on it.
		NoMicrophone.asked.clear();
		twoFriends();
		ChatFragment chat = openChat(loginAs(me.getString("mobile")));
		chat.getView().findViewById(R.id.chat_fragment_audioCB).performClick();
		View talk = chat.getView().findViewById(R.id.chat_fragment_audioBtn);
		touch(talk, MotionEvent.ACTION_DOWN, 10, 10);
		// Holding for 1.5 s without a working microphone must end in the too-short toast, with the
		// shadow asked once and every recorder released.
		idle(1500);
		touch(talk, MotionEvent.ACTION_UP, 10, 10);
		assertEquals(chat.getString(R.string.message_audio_record_short), ShadowToast.getTextOfLatestToast());
		assertTrue(NoMicrophone.asked.size() == 1 && NoMicrophone.allReleased());
		idle(500);
		// Half a second later the chat still has no row, so nothing was sent.
		assertEquals(null, last(chat));
	}

	/**
	 * Appending keeps a face already in the input ahead of the text; the send button then sends
	 * the whole input.
	 */
	private static void type(View chat, String text) {
		((EditText) chat.findViewById(R.id.chat_fragment_inputET)).append(text);
		chat.findViewById(R.id.chat_fragment_sendBtn).performClick();
	}

	@Test
	public void showsWhatTheOtherSendsPlaysVoiceOpensPhoto() throws Exception {
		twoFriends();
		MainActivity main = loginAs(me.getString("mobile"));
		ChatFragment chat = openChat(main);
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		String to = me.getString("openId");
		peer.say(to, "早[f001]");
		String photo = peer.sendFile(to, "IMAGE", jpeg(), "jpg", 0);
		String voice = peer.sendFile(to, "VOICE", new byte[] {1, 2, 3}, "amr", 4);
		// playable registers the voice URL with its 4-second duration so the shadow player can
		// prepare that clip.
		playable(voice, 4);
		ListView list = chat.getView().findViewById(R.id.chat_fragment_sylistview);
		waitFor("three rows", () -> rows(list).size() == 3);
		assertEquals(photo, rows(list).get(1).getRemoteUrl());
		assertEquals(4, rows(list).get(2).getDuration());
		idle(200);
		// The face code shows as an image span, which reads as U+FFFC after the text.
		assertEquals("早\uFFFC", text(row(list, 0), R.id.other_message_textView));
		row(list, 2).findViewById(R.id.other_dutaion_imageView).performClick();
		waitFor("the voice playing", () -> players.size() == 1 && shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(DataSource.toDataSource(voice), shadowOf(players.get(0)).getDataSource());
		row(list, 1).findViewById(R.id.other_message_imageView).performClick();
		waitFor("the photo page", () -> top(main) instanceof PhotoViewFragment);
		// The photo page is handed the photo's remote URL as its _paramObj.
		assertEquals(photo, top(main)._paramObj);
	}

	@Test
	public void leavingBeforeTheRelationReplyStaysLeft() throws Exception {
		twoFriends();
		MainActivity main = loginAs(me.getString("mobile"));
		View talking = chatButton(main);
		// While this thread holds the monitor of server().api, the relation request gets no
		// answer, so the return tap comes before the reply; the reply must not reopen the chat.
		synchronized (server().api) { // the server held until the chat is left
			talking.performClick();
			idle(600);
			assertTrue(top(main) instanceof ChatFragment);
			top(main).getView().findViewById(R.id.fragment_top_returnIV).performClick();
			idle(600);
		}
		// waitFor runs until a full second has passed, giving the late reply time to arrive before
		// the top page is checked.
		long end = System.currentTimeMillis() + 1000;
		waitFor("the reply", () -> System.currentTimeMillis() > end);
		assertTrue(top(main) instanceof FriendProfileFragment);
	}

	@Test
	public void aClipTappedAwayWhileLoadingStaysSilent() throws Exception {
		twoFriends();
		ChatFragment chat = openChat(loginAs(me.getString("mobile")));
		String to = me.getString("openId");
		playable(peer.sendFile(to, "VOICE", new byte[] {1}, "amr", 4), 4);
		playable(peer.sendFile(to, "VOICE", new byte[] {2}, "amr", 4), 4);
		ListView list = chat.getView().findViewById(R.id.chat_fragment_sylistview);
		waitFor("two rows", () -> rows(list).size() == 2);
		idle(200);
		CountDownLatch loading = new CountDownLatch(1);
		List<MediaPlayer> players = new CopyOnWriteArrayList<MediaPlayer>();
		// Creating the first player blocks on the latch for up to 30 s to act as a slow load;
		// later players pass with a zero wait.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			players.add(player);
			try {
				loading.await(players.size() == 1 ? 30 : 0, TimeUnit.SECONDS); // the first is slow to load
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		row(list, 0).findViewById(R.id.other_dutaion_imageView).performClick();
		waitFor("the first loading", () -> players.size() == 1);
		// The second clip must start while the first still loads; once the latch opens, the first
		// must end without playing and the second keep playing.
		row(list, 1).findViewById(R.id.other_dutaion_imageView).performClick();
		waitFor("the second playing", () -> players.size() == 2 && shadowOf(players.get(1)).getState() == ShadowMediaPlayer.State.STARTED);
		loading.countDown();
		waitFor("the first let go unplayed", () -> shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.END);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(1)).getState());
	}

	/** The view of the list's row (after the header). */
	private static View row(ListView list, int row) {
		// getChildAt counts only visible children, so the data position is shifted by the header
		// count and the first visible position: with one header and position 0 first, row 2 is
		// child 3.
		return list.getChildAt(row + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	@Test
	public void pullingDownLoadsTenOlderAtATime() throws Exception {
		twoFriends();
		// Of 25 messages only the last ten, m16 to m25, are shown at first.
		for (int i = 1; i <= 25; i++) {
			peer.say(me.getString("openId"), "m" + i);
		}
		MainActivity main = loginAs(me.getString("mobile"));
		ListView list = openChat(main).getView().findViewById(R.id.chat_fragment_sylistview);
		waitFor("the last ten", () -> rows(list).size() == 10);
		assertEquals("m16", rows(list).get(0).getData());
		// The first pull adds ten older rows (20, first m6), the second the five left (25, first
		// m1), so with n rows the first is m(26-n).
		for (int n = 20; n <= 25; n += 5) {
			touch(list, MotionEvent.ACTION_DOWN, 50, 20);
			touch(list, MotionEvent.ACTION_MOVE, 50, 300);
			touch(list, MotionEvent.ACTION_MOVE, 50, 700);
			touch(list, MotionEvent.ACTION_UP, 50, 700);
			int size = n;
			waitFor(size + " rows", () -> rows(list).size() == size);
			assertEquals("m" + (26 - size), rows(list).get(0).getData());
		}
		assertEquals("m25", rows(list).get(24).getData());
		// all came within minutes: only the first row has a time header, also as rows are recycled
		for (int first = 1; first < list.getCount() - 1; first++) {
			list.setSelection(first);
			idle(50);
			for (int i = 0; i < list.getChildCount(); i++) {
				View header = list.getChildAt(i).findViewById(R.id.message_date_time);
				Object row = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
				// Views without a date view, such as the list header, give null and are skipped.
				assertTrue(header == null || (header.getVisibility() == View.VISIBLE) == (row == rows(list).get(0)));
			}
		}
	}
}
