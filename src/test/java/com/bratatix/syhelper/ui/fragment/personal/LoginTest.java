/*
 * Robolectric tests of the login page against the test server. Each test first registers a fresh
 * mobile number, then opens the start activity on the login page and types into its fields. A good
 * login must finish the start activity, open the main activity on the home page and store the
 * account and password. Bad input is refused on the phone by toast, and a wrong password is
 * refused by the server with nothing started or stored.
 */
package com.bratatix.syhelper.ui.fragment.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.ui.MainActivity;
import com.bratatix.syhelper.ui.StartActivity;
import com.bratatix.syhelper.ui.fragment.home.HomeFragment;
import com.bratatix.syhelper.utils.ConfigureUtils;

import org.junit.Test;

public class LoginTest extends AccountTestCase {

	@Test
	public void rightPasswordOpensMainAndIsSaved() throws Exception {
		String mobile = newMobile();
		// Registers the account on the server beforehand, so the login page only has to check the
		// typed password against it.
		register(mobile, "小明", 23.1, 113.3);
		StartActivity start = openLogin();
		LoginFragment login = page(start, LoginFragment.class);
		type(login, R.id.login_name_editText, mobile);
		type(login, R.id.login_password_editText, PASSWORD);
		click(login, R.id.login_view);
		// The login succeeds only if the main activity is started; the home page must then be the
		// page shown in it.
		MainActivity main = openMain(start);
		page(main, HomeFragment.class);
		// Logging in hands over to the main activity and ends the start activity rather than
		// leaving it on the back stack.
		assertTrue(start.isFinishing());
		assertEquals(mobile, SYApplication.userProfile.mobile);
		// The credentials are kept in preferences under the keys "account" and "password", so a
		// later start can log in again.
		assertEquals(mobile, ConfigureUtils.getString(main, "account"));
		assertEquals(PASSWORD, ConfigureUtils.getString(main, "password"));
	}

	@Test
	public void phoneRefusesEmptyAndBadLengthsServerRefusesWrongPassword() throws Exception {
		String mobile = newMobile();
		register(mobile, "小明", 23.1, 113.3);
		StartActivity start = openLogin();
		LoginFragment login = page(start, LoginFragment.class);
		// Each row is the typed account, the typed password and the toast expected. Eleven Chinese
		// characters count 22 under the two-per-character rule, which is over the 20 allowed.
		String[][] refused = { { "", PASSWORD, "账户名不能为空" }, { mobile, "", "密码不能为空" }, { mobile, "12345", "密码不能少于6位" },
				{ mobile, "123456789012345678901", "密码不能大于20位" }, { mobile, "一二三四五六七八九十壹", "密码不能大于20位" } };
		// All rows reuse one page, so both fields are retyped each round and leftovers from the
		// row before do not matter.
		for (String[] r : refused) {
			type(login, R.id.login_name_editText, r[0]);
			type(login, R.id.login_password_editText, r[1]);
			click(login, R.id.login_view);
			assertEquals(r[2], toast());
		}
		// Three Chinese characters count 6: long enough to be asked of the server.
		type(login, R.id.login_password_editText, "一二三");
		click(login, R.id.login_view);
		waitFor("the server's answer", () -> "账号或密码错误".equals(toast()));
		// Gives the main thread time to act on the refusal, so a wrongly started activity would be
		// queued before the check below.
		idle(1000);
		assertNull(shadowOf(start).getNextStartedActivity());
		assertNull(SYApplication.userProfile);
		assertNull(ConfigureUtils.getString(start, "account"));
	}
}
