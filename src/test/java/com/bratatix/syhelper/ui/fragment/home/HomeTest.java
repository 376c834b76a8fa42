/*
 * Drives the home page's card pager against the test server: requests are created as other clients
 * through the HelpTestCase helpers, then a nearby account logs in through MainActivity and each
 * test taps the page's buttons and waits on views, players or server state. Cards are located by
 * matching a pager child's tag to the current item, playback is judged from the players the
 * helper's create listener collects, and server calls check what the app sent. The order of each
 * test matters: requests are published before login so the first load sees them.
 */
package com.bratatix.syhelper.ui.fragment.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.ui.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

public class HomeTest extends HelpTestCase {

	/** The card the pager shows. */
	private static View card(ViewPager pager) {
		// Scans the pager's children rather than indexing them, since the pager holds neighbouring
		// pages as children in no fixed order. The child whose tag equals the boxed current item
		// is the shown card; a tag of another type never equals and null comes back when no child
		// matches.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (Integer.valueOf(pager.getCurrentItem()).equals(pager.getChildAt(i).getTag())) {
				return pager.getChildAt(i);
			}
		}
		return null;
	}

	private static String text(View card, int id) {
		return ((TextView) card.findViewById(id)).getText().toString();
	}

	@Test
	public void homeShowsNearbyRequestsOneAtATime() throws Exception {
		// The publisher stands 100 m north and the viewer at the test's own place, so both
		// requests are nearby; the first carries a reward and the second none.
		JSONObject a = account("阿甲", 100);
		publish(a, "请你喝奶茶");
		JSONObject newer = publish(a, "");
		JSONObject b = account("阿乙", 0);
		MainActivity main = loginAs(b.getString("mobile"));
		waitFor("home", () -> top(main) instanceof HomeFragment);
		ViewPager pager = (ViewPager) view(main, R.id.home_fragment_viewPager);
		// The 500 ms idle after the count lets the pager lay out its pages, otherwise card() can
		// find no child with the current tag.
		waitFor("cards", () -> pager.getAdapter().getCount() == 2);
		idle(500);
		// The first card shown is the later request (no reward, so the reward line is gone), which
		// means the pager lists newest first.
		View card = card(pager);
		assertEquals("阿甲", text(card, R.id.home_fragment_content_nameTv));
		assertEquals(View.GONE, card.findViewById(R.id.home_fragment_content_reward).getVisibility());

		String url = fileUrl(newer.getString("voicePath"));
		ImageView cartoon = card.findViewById(R.id.home_fragment_contoonIv);
		cartoon.performClick(); // the voice cannot be loaded yet: its animation ends
		// With no media info registered the load fails; exactly one player exists and it has
		// reached END, after which the voice view must have stopped its animation.
		waitFor("the failed player", () -> players.size() == 1 && shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.END);
		idle(100);
		assertFalse(card.findViewById(R.id.home_fragment_voiceIv).getBackground() instanceof AnimationDrawable);
		// Registering the URL lets the second player prepare and play, and while it plays the
		// cartoon's background is a two-frame animation.
		playable(url);
		cartoon.performClick();
		waitPlaying(url);
		assertEquals(2, ((AnimationDrawable) cartoon.getBackground()).getNumberOfFrames());

		// Skipping moves to item 1 and must end the playing player, the second one created, before
		// the older, rewarded card shows.
		view(main, R.id.home_fragment_skinBtn).performClick();
		idle(1000);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
		assertEquals("答谢: 请你喝奶茶", text(card(pager), R.id.home_fragment_content_reward));
		for (int line : new int[] { R.id.home_fragment_content_endTv, R.id.home_fragment_content_reward }) {
			TextView shown = card(pager).findViewById(line); // the card fits the screen
			// A height of at least one line height means the text was laid out rather than
			// squeezed to nothing.
			assertTrue(shown.getHeight() >= shown.getLineHeight());
		}
		View empty = view(main, R.id.home_fragment_noContentLayout);
		assertEquals(View.GONE, empty.getVisibility());
		// Skipping past the last card shows the empty layout and disables the help button.
		view(main, R.id.home_fragment_skinBtn).performClick();
		waitFor("the empty state", () -> empty.getVisibility() == View.VISIBLE);
		assertFalse(view(main, R.id.home_fragment_helpBtn).isEnabled());

		front(main);
		// Both dots come from server events with the app in front: a friend request from a to b,
		// then a text relayed from a's openId to b's whose extra JSON carries a's nick and id.
		call("/friends/add", new JSONObject().put("idUser", a.getInt("idUser")).put("idUserFriend", b.getInt("idUser")));
		View friendDot = view(main, R.id.home_fragment_friend_apply);
		waitFor("the friend dot", () -> friendDot.getVisibility() == View.VISIBLE);
		server().relay.pushText(a.getString("openId"), b.getString("openId"), "你好",
				new JSONObject().put("nick", "阿甲").put("idUser", a.getInt("idUser")).toString());
		View msgDot = view(main, R.id.home_fragment_message_coming);
		waitFor("the message dot", () -> msgDot.getVisibility() == View.VISIBLE);
	}

	@Test
	public void helpCallsTheRequester() throws Exception {
		JSONObject a = account("阿甲", 100);
		JSONObject r = publish(a, "");
		JSONObject b = account("阿乙", 0);
		MainActivity main = loginAs(b.getString("mobile"));
		ViewPager pager = (ViewPager) view(main, R.id.home_fragment_viewPager);
		waitFor("the card", () -> pager.getAdapter().getCount() == 1);
		view(main, R.id.home_fragment_helpBtn).performClick();
		// The one-slot array lets the lambda keep the Intent it polls for; getNextStartedActivity
		// hands each started Intent out once, so it must be kept on the poll that sees it.
		Intent[] call = new Intent[1];
		waitFor("the call", () -> (call[0] = shadowOf(main).getNextStartedActivity()) != null);
		assertEquals(VoiceCallActivity.class.getName(), call[0].getComponent().getClassName());
		assertEquals(a.getString("openId"), call[0].getStringExtra(VoiceCallActivity.OPEN_ID));
		assertEquals("阿甲", call[0].getStringExtra("user_name"));
		assertEquals(a.getString("gender"), call[0].getStringExtra("user_sex"));
		assertEquals(r.getString("idRequest"), call[0].getStringExtra(VoiceCallActivity.REQUEST_ID));
		// Building the call page from that very Intent checks that the nick extra reaches its
		// title.
		VoiceCallActivity calling = Robolectric.buildActivity(VoiceCallActivity.class, call[0]).setup().get();
		assertEquals("阿甲", ((TextView) calling.findViewById(R.id.voice_call_nick)).getText().toString());
		// The help tap must also have stored b's response to the request on the server.
		JSONObject answered = call("/responses/find", new JSONObject().put("idUser", b.getInt("idUser")))
				.getJSONArray("result").getJSONObject(0);
		assertEquals(r.getInt("idRequest"), answered.getInt("idRequest"));
		// The only card is answered: the next page is empty.
		waitFor("the empty state", () -> view(main, R.id.home_fragment_noContentLayout).getVisibility() == View.VISIBLE);
	}

	@Test
	public void pagesFollowTheDateOfTheOldestCard() throws Exception {
		JSONObject a = account("阿甲", 100);
		// 31 requests are made before login and the first page holds 30, so only the oldest is
		// left for the next page.
		JSONObject oldest = publish(a, "");
		for (int i = 0; i < 30; i++) {
			publish(a, "");
		}
		MainActivity main = loginAs(account("阿乙", 0).getString("mobile"));
		ViewPager pager = (ViewPager) view(main, R.id.home_fragment_viewPager);
		HomeAdapter cards = (HomeAdapter) pager.getAdapter();
		waitFor("the first page", () -> cards.getCount() == 30);
		// A request published meanwhile must not shift the next page.
		publish(a, "");
		// Jumps to the last card without animation so the next skip asks for more.
		pager.setCurrentItem(29, false);
		idle(100);
		view(main, R.id.home_fragment_skinBtn).performClick();
		// Had the next page been asked by offset 30, the request published meanwhile would push
		// the newest-but-one old card to rank 31 and return it again beside the oldest, giving 32;
		// a count of 31 with the oldest at index 30 shows the page starts after the oldest card's
		// date.
		waitFor("the next page", () -> cards.getCount() == 31);
		assertEquals(oldest.getInt("idRequest"), cards.mHelperList.get(30).idRequest);
		view(main, R.id.home_fragment_skinBtn).performClick();
		idle(1000);
		assertEquals(30, pager.getCurrentItem());
		// At the last card a skip loads again, finds nothing older, shows the empty state and adds
		// no card.
		view(main, R.id.home_fragment_skinBtn).performClick();
		waitFor("the empty state", () -> view(main, R.id.home_fragment_noContentLayout).getVisibility() == View.VISIBLE);
		assertEquals(31, cards.getCount());
	}

	@Test
	public void noRequestsNearby() throws Exception {
		// The only request sits 20 000 m north, too far for this home list: both buttons are
		// disabled along with the empty state.
		publish(account("远方", 20000), "");
		MainActivity main = loginAs(account("阿乙", 0).getString("mobile"));
		View empty = view(main, R.id.home_fragment_noContentLayout);
		waitFor("the empty state", () -> empty.getVisibility() == View.VISIBLE);
		assertFalse(view(main, R.id.home_fragment_helpBtn).isEnabled());
		assertFalse(view(main, R.id.home_fragment_skinBtn).isEnabled());
	}
}
