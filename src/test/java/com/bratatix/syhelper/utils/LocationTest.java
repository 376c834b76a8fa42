/*
 * Checks, through the app's login and home screens, that a new location fix updates the user's
 * position both on the server and in SYApplication. The requests listed as nearby then change with
 * it.
 */
package com.bratatix.syhelper.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.ui.MainActivity;
import com.bratatix.syhelper.ui.fragment.home.HelpTestCase;

import org.json.JSONObject;
import org.junit.Test;

public class LocationTest extends HelpTestCase {

	/**
	 * Counts the requests the server lists for the user, on page 1 with at most 30 rows.
	 */
	private int nearby(JSONObject user) throws Exception {
		return call("/requests/index", new JSONObject().put("idUser", user.getInt("idUser")).put("page", 1).put("rows", 30))
				.getJSONArray("result").length();
	}

	@Test
	public void fixesMoveTheUsersNeighbourhood() throws Exception {
		JSONObject a = account("阿甲", 20000);
		publish(a, "");
		JSONObject b = account("阿乙", 0);
		host();
		MainActivity main = loginAs(b.getString("mobile"));
		// The start screen, finished, is let go: fixes go through the main screen.
		assertSame(main, field(LocationUtil.class, "baseActivity"));
		front(main);
		waitFor("the empty state", () -> view(main, R.id.home_fragment_noContentLayout).getVisibility() == View.VISIBLE);
		// Before any fix, b is listed none of a's requests.
		assertEquals(0, nearby(b));

		fix(19900);
		waitFor("the new position on the server", () -> nearby(b) == 1);
		// The latitude rises by 19900 / 111195.0 degrees, about 0.179. That is 19900 metres at the
		// 111195 metres per degree that AMapUtils uses.
		assertEquals(lat + 19900 / 111195.0, SYApplication.lat, 1e-9);
		// A request published there now reaches the home page, which asks from the new position.
		publish(a, "");
		ViewPager pager = (ViewPager) view(main, R.id.home_fragment_viewPager);
		// Two cards are expected: the request already listed after the fix and the one just
		// published.
		waitFor("the cards", () -> pager.getAdapter().getCount() == 2);
	}
}
