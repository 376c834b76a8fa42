/*
 * Tests the friends list, the friend applications page and its paging and refresh, as a logged-in
 * user on the stub server. Friends and applications are created through the FriendTestCase helpers
 * before login, or after it when the test needs the server's push. Each test drives the pages with
 * clicks, touches and scrolls, waits for the lists to fill, and checks row order, visible markers
 * and the relation codes that rel reads back. changeAnswers lets one test lose answers, or strip
 * their result, to check how a pull to refresh ends.
 */
package com.bratatix.syhelper.ui.fragment.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.model.FriendModel;
import com.bratatix.syhelper.ui.MainActivity;
import com.bratatix.syhelper.ui.widget.contact.SideBar;
import com.bratatix.syhelper.utils.ConfigureUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class FriendsTest extends FriendTestCase {

	@Test
	public void friendListIsSortedByPinyinAndTheLetterBarJumps() throws Exception {
		String mobile = newMobile();
		JSONObject me = register(mobile, "我", 23.1, 113.3);
		// A mix of Chinese, Latin and digit nicks, to check sorting across scripts.
		String[] nicks = { "赵六", "123", "李四", "Andy", "陈晨", "王五", "白云", "马丁", "孙悟空" };
		for (String nick : nicks) {
			befriend(me, register(newMobile(), nick, 23.1, 113.3));
		}
		MainActivity main = loginAs(mobile);
		FriendFragment page;
		synchronized (server().api) { // the letter bar touched before the friends come
			page = openSide(main, R.id.sidebar_fragment_friendTv, FriendFragment.class);
			// Touching the letter bar while the server is held means the bar is used before any
			// friend is loaded.
			touch(page.getView().findViewById(R.id.sidrbar), MotionEvent.ACTION_DOWN, 5, 5);
			touch(page.getView().findViewById(R.id.sidrbar), MotionEvent.ACTION_UP, 5, 5);
		}
		ListView list = page.getView().findViewById(R.id.country_lvcountry);
		// Waits for both an adapter and drawn rows, since the list fills only after the server is
		// released.
		waitFor("the friends", () -> list.getAdapter() != null && list.getChildCount() > 0);

		List<String> shown = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			shown.add(((FriendModel) list.getAdapter().getItem(i)).nick);
		}
		// Chinese nicks sort by the pinyin initial (白 B, 陈 C, 李 L, 马 M, 孙 S, 王 W, 赵 Z), Andy comes
		// under A, and the digit nick comes last.
		assertEquals(List.of("Andy", "白云", "陈晨", "李四", "马丁", "孙悟空", "王五", "赵六", "123"), shown);
		assertEquals("A", ((TextView) list.getChildAt(0).findViewById(R.id.catalog)).getText().toString());

		// Touch "L" on the letter bar: the list scrolls to 李四.
		SideBar bar = page.getView().findViewById(R.id.sidrbar);
		// The centre of slot 11 of the bar: with n letters and height h, slot i spans i·h/n to
		// (i+1)·h/n, so its middle is (i + 0.5)·h/n.
		float y = bar.getHeight() * (11.5f / SideBar.LETTERS.length);
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, y, 0));
		idle(200);
		// 李四 is at index 3 of the sorted list, so the jump makes it the first visible row.
		assertEquals(3, list.getFirstVisiblePosition());

		View row = list.getChildAt(0);
		// The position argument, 3, picks the friend, even though the row view passed is child 0.
		list.performItemClick(row, 3, 3);
		FriendProfileFragment profile = waitTop(main, FriendProfileFragment.class);
		TextView nick = profile.getView().findViewById(R.id.mine_profile_nick);
		waitFor("the friend's profile", () -> "李四".equals(nick.getText().toString()));
		assertTrue(profile.isVisible());
	}

	@Test
	public void applicationsArriveAsPushAndAreAcceptedOrDeleted() throws Exception {
		String mobile = newMobile();
		JSONObject me = register(mobile, "我", 23.1, 113.3);
		JSONObject early = register(newMobile(), "早到", 23.1, 113.3);
		JSONObject later = register(newMobile(), "小红", 23.1, 113.3);
		apply(early, me);
		MainActivity main = loginAs(mobile);
		ConfigureUtils config = ConfigureUtils.getInstance(main);
		// Cleared after login so that only the later application's push can set the flag again.
		config.setIsFriendApply(false);
		apply(later, me);
		waitFor("the server's push", () -> config.getIsFriendApply());

		FriendFragment friends = openSide(main, R.id.sidebar_fragment_friendTv, FriendFragment.class);
		assertEquals(View.VISIBLE, main.findViewById(R.id.sidebar_fragment_message_coming).getVisibility());
		View dot = friends.getView().findViewById(R.id.friend_newIcon);
		assertEquals(View.VISIBLE, dot.getVisibility());
		View noFriends = friends.getView().findViewById(R.id.noData);
		// Only applications exist, so the friends list itself is empty.
		waitFor("no friends yet", () -> noFriends.getVisibility() == View.VISIBLE);
		friends.getView().findViewById(R.id.friend_apply).performClick();
		FriendApplyFragment applies = waitTop(main, FriendApplyFragment.class);
		ListView list = applies.getView().findViewById(R.id.friend_apply_listView);
		waitFor("the applications", () -> row(list, R.id.friend_apply_item_name, "早到") != null
				&& row(list, R.id.friend_apply_item_name, "小红") != null);

		// Accepting shows the row's added marker, makes the pair friends (1) and clears the
		// application flag.
		row(list, R.id.friend_apply_item_name, "小红").findViewById(R.id.friend_apply_item_accept).performClick();
		waitFor("accepted", () -> row(list, R.id.friend_apply_item_name, "小红")
				.findViewById(R.id.friend_apply_item_added).getVisibility() == View.VISIBLE);
		assertEquals(1, rel(me, later));
		assertFalse(config.getIsFriendApply());

		// A long press (held, then released) asks to delete, and opens no profile.
		View pressed = row(list, R.id.friend_apply_item_name, "早到").findViewById(R.id.friend_apply_item_parent);
		// A press held for a second before release counts as a long press.
		touch(pressed, MotionEvent.ACTION_DOWN, 5, 5);
		idle(1000);
		touch(pressed, MotionEvent.ACTION_UP, 5, 5);
		idle(600);
		// The applications page is still on top, so no profile was opened.
		assertEquals(applies, top(main));
		// The negative button of this dialog deletes the application, and the server then reports
		// relation 0.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor("the deleted application", () -> row(list, R.id.friend_apply_item_name, "早到") == null);
		assertEquals(0, rel(me, early));

		row(list, R.id.friend_apply_item_name, "小红").findViewById(R.id.friend_apply_item_parent).performClick();
		FriendProfileFragment profile = waitTop(main, FriendProfileFragment.class);
		TextView nick = profile.getView().findViewById(R.id.mine_profile_nick);
		waitFor("the applicant's profile", () -> "小红".equals(nick.getText().toString()));

		// Back on the friends page the dot is off.
		back(main);
		back(main);
		assertEquals(View.GONE, dot.getVisibility());
	}

	@Test
	public void loadingMoreApplicationsRepeatsNone() throws Exception {
		String mobile = newMobile();
		JSONObject me = register(mobile, "我", 23.1, 113.3);
		// Twelve applications, more than the first page load is expected to show on its own.
		for (int i = 0; i < 12; i++) {
			apply(register(newMobile(), "申请" + i, 23.1, 113.3), me);
		}
		MainActivity main = loginAs(mobile);
		FriendFragment friends = openSide(main, R.id.sidebar_fragment_friendTv, FriendFragment.class);
		friends.getView().findViewById(R.id.friend_apply).performClick();
		FriendApplyFragment applies = waitTop(main, FriendApplyFragment.class);
		ListView list = applies.getView().findViewById(R.id.friend_apply_listView);
		// 12 rows between the list's header and footer.
		waitFor("the applications", () -> list.getAdapter().getCount() == 14);
		// Scrolls until the footer at index 13 is visible, which triggers loading more.
		while (list.getLastVisiblePosition() < 13) {
			list.scrollListBy(list.getHeight());
			idle(100);
		}
		// The footer then reads as fully loaded, and the count stays 14, so the next page added no
		// repeated rows.
		waitFor("all loaded", () -> row(list, R.id.loadFull, "已全部加载") != null);
		assertEquals(14, list.getAdapter().getCount());
	}

	@Test
	public void applicationsRefreshEndsOnAFailureOrAnAnswerWithoutResult() throws Exception {
		String mobile = newMobile();
		JSONObject me = register(mobile, "我", 23.1, 113.3);
		apply(register(newMobile(), "申请人", 23.1, 113.3), me);
		MainActivity main = loginAs(mobile);
		openSide(main, R.id.sidebar_fragment_friendTv, FriendFragment.class).getView().findViewById(R.id.friend_apply)
				.performClick();
		ListView list = waitTop(main, FriendApplyFragment.class).getView().findViewById(R.id.friend_apply_listView);
		// 3 is header, the one application and footer.
		waitFor("the application", () -> list.getAdapter().getCount() == 3);
		TextView header = list.findViewById(R.id.refresh_prepareView);
		// The answers to the list's next pulls: lost (a network failure), as sent, without its result.
		int[] mode = { 0 }, answers = { 0 };
		changeAnswers(main, c -> {
			if (c._url.endsWith("/friends/find")) {
				// Only mode 1 marks the answer failed; modes 0 and 2 keep it successful.
				c._isSuccess = mode[0] != 1;
				if (mode[0] == 2) {
					((JSONObject) c._rspObject).remove("result");
				}
				// Counts each answer to /friends/find, so each round can wait for its own answer.
				answers[0]++;
			}
		});
		// Lost first, then as sent, then without result.
		for (int m : new int[] { 1, 0, 2 }) {
			mode[0] = m;
			int before = answers[0];
			for (int y : new int[] { 10, 100, 150, 400 }) { // a finger on the row drags the list down
				touch(list, y == 10 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 50, y);
			}
			// Releasing the finger after the drag starts the refresh.
			touch(list, MotionEvent.ACTION_UP, 50, 400);
			waitFor("the answer", () -> answers[0] > before);
			idle(300);
			// Every round ends with the header back at its pull-to-refresh text, whatever the
			// answer was.
			assertEquals("下拉刷新", header.getText().toString());
			// A lost answer and a full answer leave the one application; an answer without result
			// leaves just the header and footer.
			assertEquals(m == 2 ? 2 : 3, list.getAdapter().getCount());
		}
	}
}
