package com.bratatix.syhelper.ui.widget.contact;

import com.bratatix.syhelper.model.FriendModel;

import java.util.Comparator;

/**
 * Orders friends by sortLetters, A to Z, with "#" (names not starting with a letter) last.
 */
public class PinyinComparator implements Comparator<FriendModel> {

	@Override
	public int compare(FriendModel o1, FriendModel o2) {
		boolean other1 = "#".equals(o1.sortLetters);
		boolean other2 = "#".equals(o2.sortLetters);
		if (other1 || other2) {
			return other1 == other2 ? 0 : (other1 ? 1 : -1);
		}
		String s1 = o1.sortLetters == null ? "" : o1.sortLetters;
		String s2 = o2.sortLetters == null ? "" : o2.sortLetters;
		return s1.compareTo(s2);
	}
}
