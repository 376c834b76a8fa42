/*
 * Exercises MessageDao's paging, unread counts and deletion on messages added straight to the
 * database under a signed-in account. Each test uses a new openId, so rows left by earlier tests
 * never count.
 */
package com.bratatix.syhelper.database.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bratatix.syhelper.SYTestCase;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.database.bean.SYMessage;
import com.bratatix.syhelper.model.UserProfile;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MessageDaoTest extends SYTestCase {

	private final String me = "me" + System.nanoTime();
	private MessageDao dao;

	@Before
	public void signIn() {
		SYApplication.userProfile = new UserProfile();
		SYApplication.userProfile.openId = me;
		dao = new MessageDao(RuntimeEnvironment.getApplication());
	}

	/** A message of the pair as the app stores it (received ones too have the own account as syfrom). */
	private void add(String peer, String data, String source, String read) {
		// Every row gets the same time, so the newest-first order the tests expect can only come
		// from the order of insertion.
		dao.add(new SYMessage("text", data, "2024-05-06 07:08:09", me, peer, peer, "", "M", "1", "", "", 0, read, source, "yes", "no"));
	}

	private static String data(List<SYMessage> page) {
		StringBuilder s = new StringBuilder();
		for (SYMessage m : page) {
			s.append(m.getData()).append(' ');
		}
		return s.toString().trim();
	}

	@Test
	public void pagesOfTenNewestFirstStayPutWhileNewMessagesComeAndTheFirstMarksRead() {
		for (int i = 1; i <= 25; i++) {
			add("a", "m" + i, "receive", "no");
		}
		// Reading the first page, with "0" as both the newest id and the offset, marks the pair's
		// messages read, so the count below is 0.
		List<SYMessage> first = dao.queryForPage(me, "a", "0", "0");
		assertEquals("m25 m24 m23 m22 m21 m20 m19 m18 m17 m16", data(first));
		assertEquals(0, dao.queryNoReadNum(me, "a"));
		// Later pages pass the newest id of the first page, so m26, added after that page was
		// read, shifts none of them: offset 10 gives m15 to m6, and offset 20 gives the last five.
		String maxId = "" + first.get(0).getId();
		add("a", "m26", "receive", "no");
		assertEquals("m15 m14 m13 m12 m11 m10 m9 m8 m7 m6", data(dao.queryForPage(me, "a", maxId, "10")));
		assertEquals("m5 m4 m3 m2 m1", data(dao.queryForPage(me, "a", maxId, "20")));
		// Only m26, which came after the first page, is still unread.
		assertEquals(1, dao.queryNoReadNum(me, "a"));
	}

	@Test
	public void countsUnreadPerPeerAndForTheAccount() {
		add("a", "1", "receive", "no");
		add("a", "2", "receive", "no");
		add("a", "3", "send", "yes");
		add("b", "4", "receive", "no");
		dao.add(new SYMessage("text", "5", "2024-05-06 07:08:09", "someone else", "a", "a", "", "M", "1", "", "", 0, "no", "receive", "yes", "no"));
		assertEquals(2, dao.queryNoReadNum(me, "a"));
		assertEquals(1, dao.queryNoReadNum(me, "b"));
		// Three is a's two plus b's one; the sent message, marked read, and the row of another
		// account are left out.
		assertEquals(3, dao.queryNoReadNumForUser());
		dao.updateReaded(me, "a");
		assertEquals(1, dao.queryNoReadNumForUser());
	}

	@Test
	public void deletesTheWholeConversationWithOnePeerOnly() {
		add("a", "1", "receive", "no");
		add("a", "2", "send", "yes");
		add("b", "3", "receive", "no");
		dao.delete(me, "a");
		assertTrue(dao.queryForPage(me, "a", "0", "0").isEmpty());
		assertEquals("3", data(dao.queryForPage(me, "b", "0", "0")));
	}
}
