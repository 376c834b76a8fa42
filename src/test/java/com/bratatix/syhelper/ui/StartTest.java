/*
 * Follows the app's start through StartActivity. On a first run the guide appears and leads to
 * login. A saved account logs in and opens home. A refused password or an unreadable profile
 * leaves the user on the login page.
 */
package com.bratatix.syhelper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.SYTestCase;
import com.bratatix.syhelper.ui.fragment.home.HomeFragment;
import com.bratatix.syhelper.ui.fragment.personal.LoginFragment;
import com.bratatix.syhelper.utils.ConfigureUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends SYTestCase {

	@Test
	public void firstRunShowsTheGuideThenLogin() {
		// Built without startApp's version setting, so the app treats this as a first run and
		// shows the guide.
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		View guide = start.findViewById(R.id.start_guide_guideView);
		waitFor("the guide", () -> guide.getVisibility() == View.VISIBLE);
		ViewPager pager = start.findViewById(R.id.start_guide_viewPager);
		View play = start.findViewById(R.id.start_guide_play);
		// The play button shows on page 3; idling lets the page change take effect before the
		// check.
		pager.setCurrentItem(3);
		idle(100);
		assertEquals(View.VISIBLE, play.getVisibility());
		play.performClick();
		waitFor("the login page", () -> top(start) instanceof LoginFragment);
		assertFalse(ConfigureUtils.getInstance(start).isShowGuidePage());
	}

	@Test
	public void savedAccountLogsInAndOpensHome() throws Exception {
		String mobile = newMobile();
		register(mobile, "小明", 23.1, 113.3);
		MainActivity main = loginAs(mobile);
		waitFor("the home page", () -> top(main) instanceof HomeFragment);
		assertTrue(top(main).isVisible());
	}

	@Test
	public void refusedOrUnreadableAutoLoginShowsTheLoginPage() throws Exception {
		String mobile = newMobile();
		register(mobile, "小明", 23.1, 113.3);
		// the password was changed on another phone
		ConfigureUtils.putString(RuntimeEnvironment.getApplication(), "account", mobile);
		// A password the server refuses for this account.
		ConfigureUtils.putString(RuntimeEnvironment.getApplication(), "password", "oldpass1");
		StartActivity refused = startApp();
		waitFor("the login page", () -> top(refused) instanceof LoginFragment);

		// the right password, but a profile the app cannot read comes back
		ConfigureUtils.putString(RuntimeEnvironment.getApplication(), "password", PASSWORD);
		StartActivity start;
		synchronized (server().api) {
			start = Robolectric.buildActivity(StartActivity.class).setup().get();
			// Puts a birthday the app cannot read into the login answer before the main looper
			// runs and hands that answer to the app, so auto-login fails after a login the server
			// accepted.
			changeAnswers(start, c -> ((JSONObject) c._rspObject).getJSONObject("result").put("birthday", "1995年"));
		}
		waitFor("the login page", () -> top(start) instanceof LoginFragment);
	}
}
