/*
 * Tests the side menu's two lists of the logged-in user, the requests they published with each
 * responder, and the requests they answered. Each test seeds the server directly with call(),
 * opens the page through the drawer, then acts on rows located by item index and checks the result
 * with server queries. Adapter counts are compared less 2 throughout, since an empty list still
 * counts two rows. Edit mode, pull to refresh and paging are driven through touches and taps on
 * the real views.
 */
package com.bratatix.syhelper.ui.fragment.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.ui.MainActivity;
import com.bratatix.syhelper.ui.base.BaseFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MineTest extends HelpTestCase {

	/** Opens the side menu's entry. */
	private static void menu(MainActivity main, int entry) {
		// The drawer belongs to MainActivity but is opened only once home is on top; the idles let
		// its opening and the entry's page change run on the main looper.
		waitFor("home", () -> top(main) instanceof HomeFragment);
		main.mDrawer.openMenu();
		idle(500);
		main.findViewById(entry).performClick();
		idle(1000);
	}

	/** The list's row for the item, its views found by id. */
	private static View row(ListView list, int item) {
		// Maps an item to a child: children start at the first visible position and headers come
		// before items, so with one header and no scroll item 0 is child 1.
		return list.getChildAt(item + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	/** Deletes the rows through the title bar's menu and the list's edit mode. */
	private static void delete(MainActivity main, ListView list, int select, int deleteButton, int... items) {
		// The title bar's right icon opens a dialog whose delete entry turns on the list's edit
		// mode; each item's select box is then tapped and the page's delete button sends the
		// removal.
		view(main, R.id.fragment_top_rightIcon).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
		idle(100);
		for (int item : items) {
			row(list, item).findViewById(select).performClick();
		}
		view(main, deleteButton).performClick();
	}

	/** Pulls the list down from its top and lets go: a refresh. */
	private static void pull(ListView list) {
		// Coordinates are relative to the list; moving in two steps from y 10 to 400 gives the
		// list a drag it can track before the release.
		touch(list, MotionEvent.ACTION_DOWN, 50, 10);
		touch(list, MotionEvent.ACTION_MOVE, 50, 200);
		touch(list, MotionEvent.ACTION_MOVE, 50, 400);
		touch(list, MotionEvent.ACTION_UP, 50, 400);
	}

	private JSONArray find(String path, JSONObject user) throws Exception {
		// Posts only the user's id and returns the result array, used to count what the server
		// still holds.
		return call(path, new JSONObject().put("idUser", user.getInt("idUser"))).getJSONArray("result");
	}

	@Test
	public void myRequests() throws Exception {
		JSONObject a = account("阿甲", 0);
		JSONObject b = account("阿乙", 100);
		JSONObject helped = null;
		// Sixteen requests from b, even ones with a reward; the last one (i = 15, no reward) is
		// the one a answers.
		for (int i = 0; i < 16; i++) {
			helped = publish(b, i % 2 == 0 ? "请你吃饭" : "");
		}
		call("/responses/add", new JSONObject().put("idUser", a.getInt("idUser")).put("idRequest", helped.getInt("idRequest")));
		MainActivity main = loginAs(b.getString("mobile"));
		menu(main, R.id.sidebar_fragment_appealTv);
		waitFor("my requests", () -> top(main) instanceof MinePublishHelpFragment);
		ListView list = (ListView) view(main, R.id.mine_publish_help_listView);
		// A page shows 12 of the 16; the answered request is row 0, which shows the list is newest
		// first, and row 1 has no responder view.
		waitFor("the first page", () -> list.getAdapter().getCount() - 2 == 12);
		idle(100);
		View first = row(list, 0);
		assertEquals("阿甲", ((TextView) first.findViewById(R.id.friend_apply_item_name)).getText().toString());
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.mine_publish_help_item_responseView).getVisibility());

		String url = fileUrl(helped.getString("voicePath"));
		playable(url);
		first.findViewById(R.id.mine_publish_help_item_voice_view).performClick();
		waitPlaying(url);

		first.findViewById(R.id.mine_publish_help_item_add).performClick();
		// Polls the server's relation from b to a until it reads 3 after the add tap.
		waitFor("the application", () -> call("/friends/friendRel", new JSONObject().put("idUser", b.getInt("idUser"))
				.put("idUserFriend", a.getInt("idUser"))).getInt("result") == 3);

		// Rating 4 on the thanks page is expected to add 4 to the helper's loveCount as b sees it
		// and to mark the request liked.
		first.findViewById(R.id.mine_publish_help_item_thanks).performClick();
		waitFor("the thanks page", () -> top(main) instanceof EvaluateFragment);
		((RatingBar) view(main, R.id.evaluate_ratingBar)).setRating(4);
		((EditText) view(main, R.id.evaluate_message)).setText("谢谢你!");
		view(main, R.id.fragment_top_rightBtn).performClick();
		waitFor("my requests", () -> top(main) instanceof MinePublishHelpFragment);
		JSONObject helper = call("/users", new JSONObject().put("idUser", b.getInt("idUser")).put("otherIdUser", a.getInt("idUser")))
				.getJSONObject("result");
		assertEquals(4, helper.getInt("loveCount"));
		assertEquals(1, find("/requests/find", b).getJSONObject(0).getInt("isLike"));

		// Deleting rows 0 and 1 leaves 10 of 12 on screen and 14 of 16 on the server.
		delete(main, list, R.id.mine_publish_help_item_select, R.id.mine_publish_help_delete, 0, 1);
		waitFor("the rows gone", () -> list.getAdapter().getCount() - 2 == 10);
		assertEquals(14, find("/requests/find", b).length());

		// A refresh the server refuses ends, and the next one is heard.
		server().api.failing.add("/requests/find");
		try {
			pull(list);
			View spinner = list.findViewById(R.id.refreshing);
			waitFor("the refused refresh to end", () -> spinner.getVisibility() == View.GONE);
		} finally {
			// Removing the path in finally keeps the refusal from reaching later steps even if the
			// wait above times out.
			server().api.failing.remove("/requests/find");
		}
		// A working pull reloads the first page, 12 rows again.
		pull(list);
		waitFor("the refreshed page", () -> list.getAdapter().getCount() - 2 == 12);
		// Selecting row 12 reaches the end of the list, which loads the remaining 2 requests.
		list.setSelection(12);
		waitFor("the next page", () -> list.getAdapter().getCount() - 2 == 14);
	}

	@Test
	public void myHelp() throws Exception {
		JSONObject a = account("阿甲", 0);
		JSONObject b = account("阿乙", 100);
		JSONObject c = account("阿丙", 200);
		JSONObject first = publish(b, "请你吃饭");
		JSONObject second = publish(c, "");
		// a answers b's request first and c's second; c's row is expected at the top.
		for (JSONObject r : new JSONObject[] { first, second }) {
			call("/responses/add", new JSONObject().put("idUser", a.getInt("idUser")).put("idRequest", r.getInt("idRequest")));
		}
		MainActivity main = loginAs(a.getString("mobile"));
		menu(main, R.id.sidebar_fragment_helpTv);
		waitFor("my help", () -> top(main) instanceof MineProvideHelpFragment);
		ListView list = (ListView) view(main, R.id.mine_provide_help_listView);
		waitFor("the list", () -> list.getAdapter().getCount() - 2 == 2);
		idle(100);
		View row = row(list, 0);
		assertEquals("阿丙", ((TextView) row.findViewById(R.id.mine_provide_help_item_name)).getText().toString());

		String url = fileUrl(second.getString("voicePath"));
		playable(url);
		row.findViewById(R.id.mine_provide_help_item_voice_view).performClick();
		waitPlaying(url);

		// Adds c as a friend from the row and waits for the relation from a to c to read 3.
		row.findViewById(R.id.mine_provide_help_item_add).performClick();
		waitFor("the application", () -> call("/friends/friendRel", new JSONObject().put("idUser", a.getInt("idUser"))
				.put("idUserFriend", c.getInt("idUser"))).getInt("result") == 3);

		delete(main, list, R.id.mine_provide_help_item_select, R.id.mine_provide_help_delete, 0, 1);
		// With both rows deleted the list is empty on screen and on the server.
		waitFor("the rows gone", () -> list.getAdapter().getCount() - 2 == 0);
		assertEquals(0, find("/responses/find", a).length());
		// With the list empty, the menu's delete has nothing to select.
		view(main, R.id.fragment_top_rightIcon).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
		assertEquals("暂无信息可删除", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, view(main, R.id.mine_provide_help_bottom).getVisibility());
		// Deleting the last rows left edit mode: a new row comes without its select box.
		call("/responses/add", new JSONObject().put("idUser", a.getInt("idUser")).put("idRequest", publish(b, "").getInt("idRequest")));
		// The pull brings the newly answered request into the emptied list.
		pull(list);
		waitFor("the new row", () -> list.getAdapter().getCount() - 2 == 1);
		idle(100);
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.mine_provide_help_item_select).getVisibility());

		// Leaving reloads the list as the page slides out; that must not open the page again
		// (showContent would give it a new tag).
		BaseFragment page = top(main);
		// The page object and its tag are kept before leaving; the real-time settle lets the
		// reload's requests come back while home returns, and an unchanged tag means the page was
		// not shown again.
		String tag = page._tag;
		view(main, R.id.fragment_top_returnIV).performClick();
		settle(1500);
		assertTrue(top(main) instanceof HomeFragment);
		assertEquals(tag, page._tag);
	}
}
