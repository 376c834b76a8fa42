/*
 * Robolectric tests of "my profile", reached from the side menu of the main activity after logging
 * in as a freshly registered account. Each edit goes through the page's own child page, dialog or
 * popup, and the test then polls the server through the "/users" call until the change arrives.
 * Leaving and reopening the profile proves that the saved values are read back and shown. The area
 * tests walk the country, province and city spinners, whose lists load one after another. A last
 * test checks that a user without a gender keeps none when other fields are saved.
 */
package com.bratatix.syhelper.ui.fragment.personal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.SYTestCase;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.model.Area;
import com.bratatix.syhelper.ui.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MineProfileTest extends SYTestCase {

	/** The account as the server holds it. */
	private JSONObject saved(int idUser) throws Exception {
		// Asks for the user as seen by the same user, passing the id as both "idUser" and
		// "otherIdUser", and returns the "result" object.
		return call("/users", new JSONObject().put("idUser", idUser).put("otherIdUser", idUser)).getJSONObject("result");
	}

	/** Opens my profile from the side menu's header. */
	private MineProfileFragment openProfile(MainActivity main) {
		main.findViewById(R.id.sidebar_fragment_profile).performClick();
		// Opening the profile pushes a fragment, so the method waits until it is on top before
		// casting.
		waitFor("my profile", () -> top(main) instanceof MineProfileFragment);
		return (MineProfileFragment) top(main);
	}

	/** Types text into the child page on top and taps its right button. */
	private void enter(MainActivity main, Class<?> page, int field, String text) {
		// Waits for the child page by type first, because typing into the page below it would
		// change nothing.
		waitFor(page.getSimpleName(), () -> page.isInstance(top(main)));
		View view = top(main).getView();
		((EditText) view.findViewById(field)).setText(text);
		view.findViewById(R.id.fragment_top_rightBtn).performClick();
		// Lets the save request start on the main thread before the caller polls the server.
		idle(100);
	}

	/** Taps the avatar and the menu entry, then answers the camera or gallery and the crop screen. */
	private void chooseAvatar(MineProfileFragment page, int entry, MainActivity main) throws Exception {
		// The avatar opens a popup menu whose entry picks the image source, either "take" for the
		// camera or "pick" for the gallery.
		page.imageViewAvatar.performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(entry)
				.performClick();
		// Two image answers are needed: the first for the camera or gallery, the second for the
		// crop screen that follows it.
		answerImage(main, Color.RED);
		answerImage(main, Color.BLUE);
	}

	/**
	 * Joins the spinner's area names with single spaces and trims the trailing one. Two cities
	 * give "海淀区 朝阳区".
	 */
	private static String names(Spinner spinner) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < spinner.getCount(); i++) {
			names.append(((Area) spinner.getItemAtPosition(i)).name).append(' ');
		}
		return names.toString().trim();
	}

	@Test
	public void editsEachFieldAndShowsItAfterReopening() throws Exception {
		String mobile = newMobile();
		int id = register(mobile, "小明", 23.1, 113.3).getInt("idUser");
		MainActivity main = loginAs(mobile);
		MineProfileFragment page = openProfile(main);

		// The first avatar comes from the gallery. Its server path is kept so the camera photo can
		// be told apart from it by a changed path.
		chooseAvatar(page, R.id.pick, main); // the gallery
		waitFor("the avatar saved", () -> !saved(id).optString("portrait").isEmpty());
		String first = saved(id).getString("portrait");
		chooseAvatar(page, R.id.take, main); // the camera
		waitFor("the photo saved", () -> !first.equals(saved(id).getString("portrait")));

		page.textViewNick.performClick();
		enter(main, MineNickFragment.class, R.id.mine_nick_name, "大明");
		waitFor("the nick saved", () -> "大明".equals(saved(id).getString("nick")));

		page.textViewSignature.performClick();
		enter(main, MineSignatureFragment.class, R.id.mine_signature_content, "乐于助人");
		waitFor("the signature saved", () -> "乐于助人".equals(saved(id).optString("signature")));

		page.textViewSex.performClick();
		// Item 0 of the sex list is saved as "M" and is shown as 男 after reopening.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor("the sex saved", () -> "M".equals(saved(id).getString("gender")));

		page.textViewBirthday.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) dialog.findViewById(R.id.date_time_datepicker)).updateDate(1995, 4, 6);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the birthday saved", () -> saved(id).getLong("birthday") > 0);

		page.textViewLoveStatus.performClick();
		// Item 1 of the love status list is saved as 1 and shown as 初恋还在.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor("the love status saved", () -> saved(id).getInt("loveStatus") == 1);

		page.textViewHome.performClick();
		waitFor("the area page", () -> top(main) instanceof AreaFragment);
		AreaFragment area = (AreaFragment) top(main);
		// The city list is filled only after countries and provinces have loaded, so an empty list
		// means the page is not ready.
		waitFor("the cities", () -> area.spinnerCity.getCount() > 0);
		area.spinnerProvince.setSelection(1); // 北京市
		// Choosing a province reloads the city list, which must show exactly these two cities
		// before index 1 (朝阳区) is chosen.
		waitFor("the cities of 北京市", () -> "海淀区 朝阳区".equals(names(area.spinnerCity)));
		area.spinnerCity.setSelection(1);
		idle(100);
		area.getView().findViewById(R.id.fragment_top_rightBtn).performClick();
		// 朝阳区 is saved as area id 122.
		waitFor("the home saved", () -> saved(id).getInt("areaIdHome") == 122);

		// Takes a snapshot of the server record before reopening, to compare it with the form the
		// page keeps.
		JSONObject saved = saved(id);
		page.getView().findViewById(R.id.fragment_top_returnIV).performClick();
		// Reopens the side menu without animation so the header's nick can be read. It must
		// already show the new nick.
		MainActivity.sidebarOperation.mMenuDrawer.openMenu(false);
		idle(100);
		assertEquals("大明", ((TextView) main.findViewById(R.id.sidebar_fragment_nameTv)).getText().toString());
		MineProfileFragment again = openProfile(main);
		assertEquals("大明|乐于助人|男|1995-05-06|初恋还在|朝阳区",
				again.textViewNick.getText() + "|" + again.textViewSignature.getText() + "|" + again.textViewSex.getText()
						+ "|" + again.textViewBirthday.getText() + "|" + again.textViewLoveStatus.getText() + "|"
						+ again.textViewHome.getText());
		// The avatar is loaded asynchronously, so the test waits for a drawable instead of
		// checking it at once.
		waitFor("the avatar shown", () -> again.imageViewAvatar.getDrawable() != null);
		// The form the next save sends keeps the avatar and the home place.
		assertEquals(saved.getString("portrait"), again.path);
		assertEquals(122, again.areaIdHome);
	}

	@Test
	public void accountCodeChangesOnlyOnce() throws Exception {
		String mobile = newMobile();
		int id = register(mobile, "小明", 23.1, 113.3).getInt("idUser");
		MainActivity main = loginAs(mobile);
		MineProfileFragment page = openProfile(main);

		page.textViewAccount.performClick();
		// An empty account code is refused on the phone with a toast, and the page stays open for
		// the next try.
		enter(main, MineAccountFragment.class, R.id.mine_account_account, "");
		assertEquals("账号不能为空", ShadowToast.getTextOfLatestToast());
		enter(main, MineAccountFragment.class, R.id.mine_account_account, "daming" + id);
		// The flag isCoded turning to 1 shows that the app has taken the server's acceptance.
		waitFor("the account code saved", () -> SYApplication.userProfile.isCoded == 1);
		assertEquals("daming" + id, saved(id).getString("code"));

		// Once a code is set, tapping the account entry only toasts, and the profile page stays on
		// top.
		page.textViewAccount.performClick();
		idle(100);
		assertEquals("账号已经修改过, 不能再次修改", ShadowToast.getTextOfLatestToast());
		assertEquals(page, top(main));
		page.getView().findViewById(R.id.fragment_top_returnIV).performClick();
		assertEquals("daming" + id, openProfile(main).textViewAccount.getText().toString());
	}

	@Test
	public void homePlaceStepsThroughCountryProvinceAndCity() throws Exception {
		String mobile = newMobile();
		register(mobile, "小明", 23.1, 113.3);
		MainActivity main = loginAs(mobile);
		openProfile(main).textViewHome.performClick();
		waitFor("the area page", () -> top(main) instanceof AreaFragment);
		AreaFragment area = (AreaFragment) top(main);
		// All three spinners start on their first entries: 中国, its first province and that
		// province's cities.
		waitFor("the cities", () -> area.spinnerCity.getCount() > 0);
		assertEquals("中国 美国", names(area.spinnerCountry));
		assertEquals("广东省 北京市 湖南省", names(area.spinnerProvince));
		assertEquals("广州 深圳 珠海", names(area.spinnerCity));

		// Choosing 美国 reloads the provinces and then the cities, so each list is awaited in turn.
		area.spinnerCountry.setSelection(1);
		waitFor("the provinces of 美国", () -> "加利福尼亚州".equals(names(area.spinnerProvince)));
		waitFor("the cities of 加利福尼亚州", () -> "旧金山 洛杉矶".equals(names(area.spinnerCity)));
		area.spinnerCity.setSelection(1);
		idle(100);
		// Confirming goes back to the profile, which shows 洛杉矶 and keeps its area id 212 for the
		// next save. The server is not checked here.
		area.getView().findViewById(R.id.fragment_top_rightBtn).performClick();
		idle(100);
		MineProfileFragment page = (MineProfileFragment) top(main);
		assertEquals("洛杉矶", page.textViewHome.getText().toString());
		assertEquals(212, page.areaIdHome);
	}

	@Test
	public void undisclosedSexStaysWhenTheNickIsSaved() throws Exception {
		String mobile = newMobile();
		// Registers directly through "/users/add" without a gender, unlike the shared register
		// helper.
		int id = call("/users/add", new JSONObject().put("mobile", mobile).put("password", PASSWORD).put("nick", "小明")
				.put("lat", 23.1).put("lng", 113.3)).getJSONObject("result").getInt("idUser");
		MainActivity main = loginAs(mobile);
		MineProfileFragment page = openProfile(main);
		assertEquals("保密", page.textViewSex.getText().toString());
		page.textViewNick.performClick();
		enter(main, MineNickFragment.class, R.id.mine_nick_name, "大明");
		waitFor("the nick saved", () -> "大明".equals(saved(id).getString("nick")));
		// optString gives "" for a missing gender, so this passes whether the server left it out
		// or stored it empty.
		assertEquals("", saved(id).optString("gender"));
	}
}
