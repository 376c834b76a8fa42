/*
 * Robolectric test of the forgotten-password flow, from the login page's link to a new password in
 * use. The phone page asks the server for an SMS code and shows a confirm dialog. The next page is
 * checked with a wrong code, then with a new password that no longer matches its repeat. After the
 * reset, logging in with the old password is refused and the new one opens the main activity.
 */
package com.bratatix.syhelper.ui.fragment.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.ui.MainActivity;
import com.bratatix.syhelper.ui.StartActivity;
import com.bratatix.syhelper.ui.fragment.home.HomeFragment;

import org.junit.Test;

public class PasswordForgotTest extends AccountTestCase {

	@Test
	public void smsCodeSetsANewPasswordAndTheOldOneStops() throws Exception {
		String mobile = newMobile();
		register(mobile, "小明", 23.1, 113.3);
		StartActivity start = openLogin();
		click(top(start), R.id.get_password_view);
		PasswordForgotFragment forgot = page(start, PasswordForgotFragment.class);
		type(forgot, R.id.password_forgot_phone, mobile);
		next(forgot);
		// Answers the dialog that confirms the number the SMS code goes to.
		confirm();

		PasswordGetFragment get = page(start, PasswordGetFragment.class);
		// The page keeps the code it received in the private field "validateCodeStr", which is
		// read by reflection to play the user who got the SMS.
		waitFor("the SMS code", () -> field(get, "validateCodeStr") != null);
		String code = (String) field(get, "validateCodeStr");
		type(get, R.id.password_get_password, "newpass1");
		type(get, R.id.password_get_password_repeat, "newpass1");
		// Picks a code that surely differs from the real one: "111111" when the real code is
		// "000000", otherwise "000000".
		type(get, R.id.password_get_code, "000000".equals(code) ? "111111" : "000000");
		next(get);
		// A wrong code shows the page's "required" marker and does not send the new password.
		assertEquals(View.VISIBLE, get.getView().findViewById(R.id.password_get_code_required).getVisibility());
		type(get, R.id.password_get_code, code);
		// the new password changed after it was repeated: not sent until the two match again
		type(get, R.id.password_get_password, "newpass2");
		next(get);
		// Lets any pending work run, so a wrongly sent request would have moved away from the page
		// before the check.
		settle();
		assertEquals(get, top(start));
		type(get, R.id.password_get_password, "newpass1");
		next(get);

		// A successful reset returns to the login page.
		LoginFragment login = page(start, LoginFragment.class);
		type(login, R.id.login_name_editText, mobile);
		type(login, R.id.login_password_editText, PASSWORD);
		click(login, R.id.login_view);
		waitFor("the old password refused", () -> "账号或密码错误".equals(toast()));
		// The old password is refused and no activity is started.
		assertNull(shadowOf(start).getNextStartedActivity());
		type(login, R.id.login_password_editText, "newpass1");
		click(login, R.id.login_view);
		MainActivity main = openMain(start);
		page(main, HomeFragment.class);
	}
}
