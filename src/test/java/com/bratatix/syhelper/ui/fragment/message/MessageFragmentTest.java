/*
 * Checks the conversation list MessageFragment with messages from two peers. Each peer gets one
 * row, with the last text, an unread count and an HH:mm time. Opening a row clears its count in
 * the list and in MessageDao. A long press followed by confirming the dialog deletes a
 * conversation and its stored messages. The item and row helpers find a conversation by the peer's
 * nick, not by position.
 */
package com.bratatix.syhelper.ui.fragment.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.bratatix.syhelper.ChatTestCase;
import com.bratatix.syhelper.R;
import com.bratatix.syhelper.RelayPeer;
import com.bratatix.syhelper.database.bean.SYMessage;
import com.bratatix.syhelper.database.dao.MessageDao;
import com.bratatix.syhelper.ui.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MessageFragmentTest extends ChatTestCase {

	@Test
	public void oneRowPerPeerOpensTheChatAndDeletes() throws Exception {
		twoFriends();
		// A third registered user gives a second conversation; its connection is closed at the
		// end.
		RelayPeer third = new RelayPeer(register(newMobile(), "小刚", 23.1, 113.3));
		String to = me.getString("openId");
		peer.say(to, "一");
		peer.say(to, "二");
		third.say(to, "三");
		MainActivity main = login();
		main.findViewById(R.id.home_fragment_messageIv).performClick();
		waitFor("the conversations", () -> top(main) instanceof MessageFragment);
		ListView list = top(main).getView().findViewById(R.id.message_fragment_sylistview);
		waitFor("two rows", () -> rows(list).size() == 2);
		idle(200);
		View red = row(list, "小红");
		assertEquals("二", text(red, R.id.message_fragment_item_messageTv));
		// The peer's two messages show a count of 2, while the third user's single message shows
		// 1.
		assertEquals("2", text(red, R.id.message_fragment_numIv));
		assertTrue(text(red, R.id.message_fragment_item_timeTv).matches("\\d\\d:\\d\\d"));
		assertEquals("1", text(row(list, "小刚"), R.id.message_fragment_numIv));
		// a row opens the chat and clears its count
		red.performClick();
		waitFor("the chat", () -> top(main) instanceof ChatFragment);
		assertEquals(View.GONE, red.findViewById(R.id.message_fragment_numIv).getVisibility());
		top(main).getView().findViewById(R.id.fragment_top_returnIV).performClick();
		waitFor("the conversations again", () -> top(main) instanceof MessageFragment);
		waitFor("the count cleared", () -> item(list, "小红").getNoReadNum() == 0 && item(list, "小刚").getNoReadNum() == 1);
		assertEquals(View.GONE, row(list, "小红").findViewById(R.id.message_fragment_numIv).getVisibility());
		assertEquals(0, new MessageDao(main).queryNoReadNum(to, peer.openId()));
		// a long press deletes the conversation; the finger's release opens no chat
		View gang = row(list, "小刚");
		touch(gang, MotionEvent.ACTION_DOWN, 10, 10);
		// Holding past the long-press timeout triggers the long press; the release that follows
		// must not open the chat, so MessageFragment stays on top.
		idle(ViewConfiguration.getLongPressTimeout() + 200);
		touch(gang, MotionEvent.ACTION_UP, 10, 10);
		idle(1000);
		assertTrue(top(main) instanceof MessageFragment);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("one row", () -> rows(list).size() == 1);
		assertEquals("小红", rows(list).get(0).getAccountname());
		// The deleted conversation's stored messages must be gone from MessageDao, not only from
		// the list.
		assertEquals(0, new MessageDao(main).queryForPage(to, third.openId(), "0", "0").size());
		third.close();
	}

	private static SYMessage item(ListView list, String nick) {
		return rows(list).stream().filter(m -> nick.equals(m.getAccountname())).findFirst().get();
	}

	/** The row view of the conversation with the nick. */
	private static View row(ListView list, String nick) {
		// The child index is the header count plus the conversation's data index minus the first
		// visible position, since getChildAt counts only visible children.
		return list.getChildAt(list.getHeaderViewsCount() + rows(list).indexOf(item(list, nick)) - list.getFirstVisiblePosition());
	}
}
