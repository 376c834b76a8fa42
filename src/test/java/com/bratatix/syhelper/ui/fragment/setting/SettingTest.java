/*
 * Robolectric tests of the settings page, opened from the side menu after logging in as a freshly
 * registered account. Changing the password is checked both in the app, through the stored
 * preference, and on the server, through direct "/users/login" calls. Logging out must clear the
 * stored account and the profile and end the IM session. That last point is checked with a
 * separate relay client, and logging in again must bring the session back.
 */
package com.bratatix.syhelper.ui.fragment.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.RelayPeer;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.ui.MainActivity;
import com.bratatix.syhelper.ui.fragment.personal.AccountTestCase;
import com.bratatix.syhelper.ui.fragment.personal.LoginFragment;
import com.bratatix.syhelper.utils.ConfigureUtils;
import com.yuntongxun.ecsdk.ECDevice;


import org.json.JSONObject;
import org.junit.Test;

public class SettingTest extends AccountTestCase {

	/** Logs in as a new account and opens Settings from the side menu. */
	private SettingFragment openSettings(MainActivity[] main) throws Exception {
		String mobile = newMobile();
		register(mobile, "小明", 23.1, 113.3);
		main[0] = loginAs(mobile);
		main[0].findViewById(R.id.sidebar_fragment_settingTv).performClick();
		return page(main[0], SettingFragment.class);
	}

	@Test
	public void changePasswordRefusesWrongOldOneThenTakesTheNew() throws Exception {
		MainActivity[] main = new MainActivity[1];
		click(openSettings(main), R.id.setting_password);
		PasswordUpdateFragment update = page(main[0], PasswordUpdateFragment.class);
		type(update, R.id.password_update_password_old, "wrongpw1");
		type(update, R.id.password_update_password, "newpass1");
		type(update, R.id.password_update_password_repeat, "newpass1");
		next(update);
		// A wrong old password is refused only by the server, so the test waits for its toast.
		waitFor("the server's refusal", () -> "原密码错误".equals(toast()));
		type(update, R.id.password_update_password_old, PASSWORD);
		// the new password changed after it was repeated: not sent until the two match again
		type(update, R.id.password_update_password, "newpass2");
		next(update);
		settle();
		// The new password no longer matches its repeat, so nothing was sent and the update page
		// is still on top.
		assertEquals(update, top(main[0]));
		type(update, R.id.password_update_password, "newpass1");
		next(update);
		// A successful change goes back to the settings page and stores the new password in
		// preferences.
		page(main[0], SettingFragment.class);
		assertEquals("newpass1", ConfigureUtils.getString(main[0], "password"));
		String mobile = SYApplication.userProfile.mobile;
		// The server's resultCode is 1 for the old password and 0 for the new one.
		assertEquals(1, login(mobile, PASSWORD).getInt("resultCode"));
		assertEquals(0, login(mobile, "newpass1").getInt("resultCode"));
	}

	@Test
	public void logoutClearsTheAccountAndEndsTheImLogin() throws Exception {
		MainActivity[] main = new MainActivity[1];
		SettingFragment settings = openSettings(main);
		String openId = SYApplication.userProfile.openId;
		String mobile = SYApplication.userProfile.mobile;
		// Waits until the relay reports the account online, so the later offline check proves the
		// logout ended it.
		waitFor("the IM login", () -> online(openId));
		click(settings, R.id.setting_logout);
		// Answers the dialog that confirms the logout.
		confirm();
		LoginFragment login = page(main[0], LoginFragment.class);
		assertNull(ConfigureUtils.getString(main[0], "account"));
		assertNull(ConfigureUtils.getString(main[0], "password"));
		assertNull(SYApplication.userProfile);
		// The IM SDK is shut down along with the session.
		assertFalse(ECDevice.isInitialized());
		assertFalse(online(openId));

		type(login, R.id.login_name_editText, mobile);
		type(login, R.id.login_password_editText, PASSWORD);
		click(login, R.id.login_view);
		// Logging in from this login page returns to the settings page, and the IM login follows
		// on its own.
		page(main[0], SettingFragment.class);
		waitFor("the IM login again", () -> online(openId));
	}

	private JSONObject login(String account, String password) throws Exception {
		return call("/users/login", new JSONObject().put("account", account).put("password", password));
	}

	/** Whether the IM relay holds a session of the account, asked by another IM client. */
	private boolean online(String openId) throws Exception {
		// A separate relay client under its own openId, "probe", so the check does not use the
		// app's own connection.
		RelayPeer probe = new RelayPeer(new JSONObject().put("openId", "probe"));
		try {
			// a call signal reaches only an account that is online (an unknown call is ignored)
			return probe.signal(openId, "probe", "released");
		} finally {
			// Closes the probe even when signal throws, so each check leaves no extra client on
			// the relay.
			probe.close();
		}
	}
}
