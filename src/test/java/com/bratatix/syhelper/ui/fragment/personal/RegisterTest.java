package com.bratatix.syhelper.ui.fragment.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.ui.MainActivity;
import com.bratatix.syhelper.ui.StartActivity;
import com.bratatix.syhelper.ui.fragment.home.HomeFragment;
import com.bratatix.syhelper.utils.ConfigureUtils;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Robolectric tests of registration on the start activity. The first test walks every page in
 * order: school search, department, year, education, phone and password, SMS code, then avatar,
 * nick and gender. It ends on the home page with the account stored and the server holding the
 * school and the uploaded avatar. The other tests open the phone, code and profile pages directly
 * through the fragment manager to check each page's refusals on its own. The code test also checks
 * the 60-second resend countdown and the code's expiry.
 */
public class RegisterTest extends AccountTestCase {

	@Test
	public void newUserRegistersAndLandsOnHome() throws Exception {
		StartActivity start = openLogin();
		click(top(start), R.id.register_view);
		RegisterSchoolFragment school = page(start, RegisterSchoolFragment.class);
		type(school, R.id.register_school_search, "中山");
		// Typing "中山" filters the school list, and choosing 中山大学 moves to the department page.
		// Each choice below leads to the next page.
		pick(school, R.id.register_school_listView, "中山大学");
		pick(page(start, RegisterDepartmentFragment.class), R.id.register_department_listView, "计算机学院");
		pick(page(start, RegisterDateFragment.class), R.id.register_date_listView, "2012年");
		click(page(start, RegisterEducationFragment.class), R.id.register_education_confirm);

		String mobile = newMobile();
		RegisterPhoneFragment phone = page(start, RegisterPhoneFragment.class);
		type(phone, R.id.register_phone_mobile_edittext, mobile);
		type(phone, R.id.register_phone_password_edittext, PASSWORD);
		type(phone, R.id.register_phone_password_repeat_edittext, PASSWORD);
		click(phone, R.id.register_phone_agreement_checkbox);
		next(phone);
		// Answers the dialog that confirms the phone number before the SMS code is asked for.
		confirm();

		RegisterCodeFragment code = page(start, RegisterCodeFragment.class);
		// The code page starts with an empty "validateCode" and fills it when the server answers.
		waitFor("the SMS code", () -> !"".equals(field(code, "validateCode")));
		type(code, R.id.register_code_edittext, (String) field(code, "validateCode"));
		next(code);

		RegisterProfileFragment profile = page(start, RegisterProfileFragment.class);
		click(profile, R.id.register_profile_avatar);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.take).performClick();
		// Two answers: the camera photo, then the crop screen.
		answerImage(start, Color.RED);
		answerImage(start, Color.RED);
		// Drops the camera and crop intents from the started-activity queue, so the next started
		// activity read is the one the registration opens.
		shadowOf(start).clearNextStartedActivities();
		// The avatar is uploaded at once. The page holds its server path in "imagePath", which
		// stays null until the upload returns.
		waitFor("the avatar upload", () -> field(profile, "imagePath") != null);
		type(profile, R.id.register_profile_nickname, "小红");
		click(profile, R.id.register_profile_feman);
		slowServer(start);
		click(profile, R.id.register_profile_enter);

		MainActivity main = openMain(start);
		page(main, HomeFragment.class);
		assertEquals("小红", SYApplication.userProfile.nick);
		assertEquals("F", SYApplication.userProfile.gender);
		assertEquals(mobile, ConfigureUtils.getString(main, "account"));
		URL avatar = new URL(SYApplication.getImage(SYApplication.userProfile.portrait));
		// The avatar path from the profile, turned into a full URL by getImage, must actually be
		// served by the server.
		assertEquals(200, ((HttpURLConnection) avatar.openConnection()).getResponseCode());
		// Logs in again through the API to confirm the server stored the school chosen on the
		// first page.
		JSONObject again = call("/users/login", new JSONObject().put("account", mobile).put("password", PASSWORD));
		assertEquals("中山大学", again.getJSONObject("result").getString("schoolName"));
	}

	@Test
	public void phonePageRefusesBadInputBeforeTheCode() {
		StartActivity start = openLogin();
		start._syFragmentManager.showContent(RegisterPhoneFragment.class.getName(), new Bundle());
		RegisterPhoneFragment phone = page(start, RegisterPhoneFragment.class);
		type(phone, R.id.register_phone_mobile_edittext, newMobile());
		type(phone, R.id.register_phone_password_edittext, PASSWORD);
		type(phone, R.id.register_phone_password_repeat_edittext, PASSWORD);
		// The agreement box is not ticked yet, so this first try is refused for it alone.
		next(phone);
		assertEquals("请同意使用条款和隐私协议", toast());
		click(phone, R.id.register_phone_agreement_checkbox);
		// Each row is the password, its repeat and the toast expected. Eleven Chinese characters
		// count 22, over the 20 allowed.
		String[][] refused = { { PASSWORD, "secret2", "密码与确认密码不一致" }, { "12345", "12345", "密码不能少于6位" },
				{ "一二三四五六七八九十壹", "一二三四五六七八九十壹", "密码不能大于20位" } };
		for (String[] r : refused) {
			type(phone, R.id.register_phone_password_edittext, r[0]);
			type(phone, R.id.register_phone_password_repeat_edittext, r[1]);
			next(phone);
			assertEquals(r[2], toast());
		}
		// No refused input reached the confirm dialog, which only opens once every check passes.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Ten Chinese characters count 20: the longest password taken.
		type(phone, R.id.register_phone_password_edittext, "一二三四五六七八九十");
		type(phone, R.id.register_phone_password_repeat_edittext, "一二三四五六七八九十");
		next(phone);
		confirm();
		page(start, RegisterCodeFragment.class);
	}

	@Test
	public void smsCodeIsCheckedExpiresAndCanBeResent() throws Exception {
		StartActivity start = openLogin();
		Bundle bundle = new Bundle();
		bundle.putString("phone", newMobile());
		slowServer(start);
		start._syFragmentManager.showContent(RegisterCodeFragment.class.getName(), bundle);
		RegisterCodeFragment code = page(start, RegisterCodeFragment.class);
		// Before any code has arrived, an empty entry shows the "required" marker and the page
		// stays.
		next(code); // nothing typed, before the code comes
		assertEquals(View.VISIBLE, code.getView().findViewById(R.id.register_code_required).getVisibility());
		assertTrue(top(start) == code);
		waitFor("the SMS code", () -> !"".equals(field(code, "validateCode")));
		View send = code.getView().findViewById(R.id.register_code_send);
		View required = code.getView().findViewById(R.id.register_code_required);
		TextView timer = code.getView().findViewById(R.id.register_code_timer);
		// The send button stays disabled while its countdown runs.
		assertFalse(send.isClickable());
		idle(1000);
		// After one second the countdown, which starts at 60, shows 59.
		assertEquals("59 '", timer.getText().toString());

		// Picks a code that differs from the real one: "111111" when the real code is "000000",
		// otherwise "000000".
		type(code, R.id.register_code_edittext, "000000".equals(field(code, "validateCode")) ? "111111" : "000000");
		next(code);
		assertEquals(View.VISIBLE, required.getVisibility());
		assertTrue(top(start) == code);

		// After the full 60 seconds the send button is shown and enabled again.
		idle(60000);
		assertEquals(View.VISIBLE, send.getVisibility());
		assertTrue(send.isClickable());
		String first = (String) field(code, "validateCode");
		send.performClick();
		// Resending asks for a fresh code, seen when "validateCode" changes.
		waitFor("a new SMS code", () -> !first.equals(field(code, "validateCode")));
		type(code, R.id.register_code_edittext, (String) field(code, "validateCode"));
		// the resent code counts its own two minutes
		idle(61000);
		// 61 seconds after the resend, the code's own timer "timeInputCode" is still running.
		assertTrue((Integer) field(code, "timeInputCode") > 0);
		idle(60000);
		// 121 seconds after the resend, past its two minutes, a correct code is refused as
		// expired.
		next(code);
		assertEquals("验证码已经过期", toast());
		assertTrue(top(start) == code);
	}

	@Test
	public void profilePageNeedsAnAvatarFromGalleryAndANickOfAtMost20() throws Exception {
		StartActivity start = openLogin();
		start._syFragmentManager.showContent(RegisterProfileFragment.class.getName(), new Bundle());
		RegisterProfileFragment profile = page(start, RegisterProfileFragment.class);
		type(profile, R.id.register_profile_nickname, "小红");
		// With no avatar, the nick is not even checked and the avatar is asked for first.
		click(profile, R.id.register_profile_enter);
		assertEquals("头像不能为空", toast());
		click(profile, R.id.register_profile_avatar);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.pick).performClick();
		// The gallery image and then its crop; both answers use the same color.
		answerImage(start, Color.GREEN);
		answerImage(start, Color.GREEN);
		waitFor("the avatar upload", () -> field(profile, "imagePath") != null);
		// Each row is the nick typed and the toast expected. Eleven Chinese characters count 22,
		// over the limit of 20.
		String[][] refused = { { "", "昵称不能为空" }, { "一二三四五六七八九十壹", "昵称长度不能超过20位" } };
		for (String[] r : refused) {
			type(profile, R.id.register_profile_nickname, r[0]);
			click(profile, R.id.register_profile_enter);
			assertEquals(r[1], toast());
		}
	}
}
