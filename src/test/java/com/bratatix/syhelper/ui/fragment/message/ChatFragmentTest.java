package com.bratatix.syhelper.ui.fragment.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bratatix.syhelper.ChatTestCase;
import com.bratatix.syhelper.R;
import com.bratatix.syhelper.RelayPeer;
import com.bratatix.syhelper.ui.MainActivity;

import com.bratatix.syhelper.database.bean.SYMessage;
import com.bratatix.syhelper.ui.fragment.personal.PhotoViewFragment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class ChatFragmentTest extends ChatTestCase {

	@Test
	public void sendsFacesTextPhotoAndVoice() throws Exception {
		twoFriends();
		MainActivity main = loginAs(me.getString("mobile"));
		ChatFragment chat = openChat(main);
		View v = chat.getView();
		// a face from the face pages, then text
		v.findViewById(R.id.chat_fragment_faceCB).performClick();
		idle(100);
		GridView page = facePage(v, 0);
		page.performItemClick(page.getChildAt(2), 2, 2);
		((EditText) v.findViewById(R.id.chat_fragment_inputET)).append("你好");
		v.findViewById(R.id.chat_fragment_sendBtn).performClick();
		JSONObject got = peer.nextMessage();
		assertEquals("TXT", got.getString("type"));
		assertEquals("[f003]你好", got.getString("text"));
		assertEquals("小明", new JSONObject(got.getString("userData")).getString("nick"));
		waitFor("the sent row", () -> last(chat) != null && "[f003]你好".equals(last(chat).getData()));
		// a photo from the gallery
		v.findViewById(R.id.chat_fragment_addCB).performClick();
		v.findViewById(R.id.chat_fragment_photoBtn).performClick();
		answerImage(main, Color.RED);
		got = peer.nextMessage();
		assertEquals("IMAGE", got.getString("type"));
		assertTrue(RelayPeer.fetch(got.getString("remoteUrl")).length > 0);
		// hold to talk, release to send
		v.findViewById(R.id.chat_fragment_audioCB).performClick();
		View talk = v.findViewById(R.id.chat_fragment_audioBtn);
		touch(talk, MotionEvent.ACTION_DOWN, 10, 10);
		byte[] voice = speak(field(chat, "mAudioUtils"), 3);
		touch(talk, MotionEvent.ACTION_UP, 10, 10);
		got = peer.nextMessage();
		assertEquals("VOICE", got.getString("type"));
		assertEquals(3, got.getInt("duration"));
		assertArrayEquals(voice, RelayPeer.fetch(got.getString("remoteUrl")));
		// slide away to cancel: nothing is sent before the next text
		touch(talk, MotionEvent.ACTION_DOWN, 10, 10);
		speak(field(chat, "mAudioUtils"), 2);
		touch(talk, MotionEvent.ACTION_MOVE, 10, -100);
		touch(talk, MotionEvent.ACTION_UP, 10, -100);
		v.findViewById(R.id.chat_fragment_audioCB).performClick();
		((EditText) v.findViewById(R.id.chat_fragment_inputET)).append("再见");
		v.findViewById(R.id.chat_fragment_sendBtn).performClick();
		assertEquals("再见", peer.nextMessage().getString("text"));
	}

	@Test
	public void showsWhatTheOtherSendsPlaysVoiceOpensPhoto() throws Exception {
		twoFriends();
		MainActivity main = loginAs(me.getString("mobile"));
		ChatFragment chat = openChat(main);
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		String to = me.getString("openId");
		peer.sendText(to, "早[f001]", peer.userData());
		String photo = peer.sendFile(to, "IMAGE", jpeg(), "jpg", 0);
		String voice = peer.sendFile(to, "VOICE", new byte[] {1, 2, 3}, "amr", 4);
		playable(voice, 4);
		ListView list = chat.getView().findViewById(R.id.chat_fragment_sylistview);
		waitFor("three rows", () -> rows(list).size() == 3);
		List<SYMessage> rows = rows(list);
		assertEquals("text", rows.get(0).getType());
		assertEquals("image", rows.get(1).getType());
		assertEquals(photo, rows.get(1).getRemoteUrl());
		assertEquals(4, rows.get(2).getDuration());
		idle(200);
		View text = rowView(list, 0).findViewById(R.id.other_message_textView);
		assertEquals("早\uFFFC", ((TextView) text).getText().toString());
		rowView(list, 2).findViewById(R.id.other_dutaion_imageView).performClick();
		waitFor("the voice playing", () -> !players.isEmpty() && shadowOf(players.get(players.size() - 1)).getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(DataSource.toDataSource(voice), shadowOf(players.get(players.size() - 1)).getDataSource());
		rowView(list, 1).findViewById(R.id.other_message_imageView).performClick();
		waitFor("the photo page", () -> top(main) instanceof PhotoViewFragment);
		assertEquals(photo, top(main)._paramObj);
	}

	@Test
	public void pullingDownLoadsTenOlderAtATime() throws Exception {
		twoFriends();
		for (int i = 1; i <= 25; i++) {
			peer.sendText(me.getString("openId"), "m" + i, peer.userData());
		}
		MainActivity main = loginAs(me.getString("mobile"));
		ChatFragment chat = openChat(main);
		ListView list = chat.getView().findViewById(R.id.chat_fragment_sylistview);
		waitFor("the last ten", () -> rows(list).size() == 10);
		assertEquals("m16", rows(list).get(0).getData());
		assertEquals("m25", rows(list).get(9).getData());
		pullDown(list);
		waitFor("ten more", () -> rows(list).size() == 20);
		assertEquals("m6", rows(list).get(0).getData());
		pullDown(list);
		waitFor("the rest", () -> rows(list).size() == 25);
		assertEquals("m1", rows(list).get(0).getData());
		assertEquals("m25", rows(list).get(24).getData());
		// all came within minutes: only the first row has a time header, also as rows are recycled
		for (int first = 1; first < list.getCount() - 1; first++) {
			list.setSelection(first);
			idle(50);
			for (int i = 0; i < list.getChildCount(); i++) {
				View header = list.getChildAt(i).findViewById(R.id.message_date_time);
				Object row = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
				assertTrue(header == null || (header.getVisibility() == View.VISIBLE) == (row == rows(list).get(0)));
			}
		}
	}

	private static void pullDown(ListView list) {
		touch(list, MotionEvent.ACTION_DOWN, 50, 20);
		touch(list, MotionEvent.ACTION_MOVE, 50, 300);
		touch(list, MotionEvent.ACTION_MOVE, 50, 700);
		touch(list, MotionEvent.ACTION_UP, 50, 700);
	}

	private static byte[] jpeg() {
		Bitmap b = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** The row view of the list's row (after the header). */
	private static View rowView(ListView list, int row) {
		int position = row + list.getHeaderViewsCount();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static GridView facePage(View chat, int index) {
		ViewPager pager = chat.findViewById(R.id.chat_fragment_vp);
		for (int i = 0; i < pager.getChildCount(); i++) {
			GridView g = (GridView) pager.getChildAt(i);
			if (((Map<?, ?>) g.getAdapter().getItem(0)).get("ItemImage").equals(2130837540 + index * 20)) {
				return g;
			}
		}
		throw new AssertionError("no face page " + index);
	}
}
