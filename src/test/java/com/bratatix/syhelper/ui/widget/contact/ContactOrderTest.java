/*
 * Checks the contact list's order and letter index. Each friend gets a sort letter from the first
 * character of the pinyin of its nick, and PinyinComparator sorts by that letter. SortAdapter then
 * maps a letter to its first row and shows a letter header only where the letter changes from the
 * row above.
 */
package com.bratatix.syhelper.ui.widget.contact;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.SYTestCase;
import com.bratatix.syhelper.model.FriendModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ContactOrderTest extends SYTestCase {

	/** Friends with the nicks, their sortLetters filled as FriendFragment fills them. */
	private static List<FriendModel> friends(String... nicks) {
		CharacterParser parser = CharacterParser.getInstance();
		List<FriendModel> list = new ArrayList<>();
		for (String nick : nicks) {
			FriendModel f = new FriendModel();
			f.nick = nick;
			// The uppercased first pinyin character is the letter, and anything outside A to Z
			// becomes "#". For example, "欧阳" gives "ouyang" and so "O", while "9号", "~" and the
			// full-width "Ａ" each give "#".
			String first = parser.getSelling(nick).substring(0, 1).toUpperCase();
			f.sortLetters = first.matches("[A-Z]") ? first : "#";
			list.add(f);
		}
		return list;
	}

	private static String nicks(List<FriendModel> list) {
		StringBuilder s = new StringBuilder();
		for (FriendModel f : list) {
			s.append(f.nick).append(' ');
		}
		return s.toString().trim();
	}

	@Test
	public void pinyinOrderIsAToZWithOthersLast() {
		CharacterParser parser = CharacterParser.getInstance();
		assertEquals("zhangsanabc", parser.getSelling("张三abc"));
		// ü is spelled v, and null gives an empty string instead of failing.
		assertEquals("lvse", parser.getSelling("绿色"));
		assertEquals("", parser.getSelling(null));

		List<FriendModel> list = friends("#井号", "周", "andy", "9号", "Ａ全角", "欧阳", "阿明", "~", "Bob");
		// Collections.sort is stable, which is what keeps andy ahead of 阿明 and the four "#" rows
		// in their input order.
		Collections.sort(list, new PinyinComparator());
		// Within a letter the order stays as the server gave it; "#" rows keep theirs at the end.
		assertEquals("andy 阿明 Bob 欧阳 周 #井号 9号 Ａ全角 ~", nicks(list));
	}

	@Test
	public void letterPositionsAndHeaders() {
		List<FriendModel> list = friends("阿明", "andy", "陈", "周", "9号");
		list.get(3).sortLetters = "";
		// The list now runs 阿明, andy, 陈, 9号, 周, so a "#" row sits directly above the emptied one.
		list.add(3, list.remove(4));
		// A A C # "" : an empty sortLetters counts as "#".
		SortAdapter adapter = new SortAdapter(RuntimeEnvironment.getApplication(), list);
		assertEquals(0, adapter.getPositionForSection('A'));
		assertEquals(2, adapter.getPositionForSection('C'));
		assertEquals(3, adapter.getPositionForSection('#'));
		// B has no row, and Z finds nothing because the letter of 周 was cleared.
		assertEquals(-1, adapter.getPositionForSection('B'));
		assertEquals(-1, adapter.getPositionForSection('Z'));

		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		String headers = "";
		for (int i = 0; i < adapter.getCount(); i++) {
			View header = adapter.getView(i, null, parent).findViewById(R.id.catalog);
			headers += header.getVisibility() == View.VISIBLE ? i : "-";
		}
		// Headers show at row 0 (A), row 2 (C) and row 3 (#). Row 1 repeats A, and row 4 is empty,
		// so it joins the "#" above it.
		assertEquals("0-23-", headers);
	}
}
