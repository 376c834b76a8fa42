/*
 * Robolectric tests of the settings pages behind the side menu: message reminders, about,
 * introduction and feedback. Results are read straight out of the test server's API object by
 * reflection. Each read holds that object's lock, because the server writes these fields on its
 * own threads. The reminder test sends messages through the server's relay and counts the
 * notifications the app posts. Web pages are checked through the URL last loaded into each page's
 * WebView.
 */
package com.bratatix.syhelper.ui.fragment.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.SYTestCase;
import com.bratatix.syhelper.database.dao.MessageDao;
import com.bratatix.syhelper.ui.MainActivity;
import com.bratatix.syhelper.utils.ConfigureUtils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends SYTestCase {

	/** Opens Settings from the side menu and taps its entry. */
	private View openSetting(MainActivity main, int entry) {
		main.findViewById(R.id.sidebar_fragment_settingTv).performClick();
		waitFor("the settings", () -> top(main) instanceof SettingFragment);
		top(main).getView().findViewById(entry).performClick();
		idle(100);
		// Returns the view of whatever page the entry opened, after a short idle lets it come to
		// the top.
		return top(main).getView();
	}

	/** A field of the stub server's API (what it has stored). */
	private Object stored(String name) throws Exception {
		// Reads a private field by name from the server's API object. The name must match a
		// declared field of that class, or getDeclaredField throws.
		Field f = server().api.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(server().api);
	}

	/** The value the server holds for the user's setting of that type, or null. */
	@SuppressWarnings("unchecked")
	private String setting(int idUser, String type) throws Exception {
		synchronized (server().api) {
			// The settings map goes from user id to setting type to a JSON record whose "value" is
			// returned. Both a missing user and a missing type give null.
			Map<String, Object> mine = ((Map<Integer, Map<String, Object>>) stored("settings")).get(idUser);
			Object setting = mine == null ? null : mine.get(type);
			return setting == null ? null : new JSONObject(setting.toString()).getString("value");
		}
	}

	@Test
	public void notifySwitchesAreSavedAndRemindersFollowThem() throws Exception {
		String mobile = newMobile();
		JSONObject me = register(mobile, "小明", 23.1, 113.3);
		JSONObject other = register(newMobile(), "小红", 23.1, 113.3);
		int id = me.getInt("idUser");
		MainActivity main = loginAs(mobile);
		openSetting(main, R.id.setting_message);
		MessageNotifyFragment page = (MessageNotifyFragment) top(main);
		// The app's local copy of the switches, read to check that each server save is mirrored on
		// the phone.
		ConfigureUtils phone = ConfigureUtils.getInstance(main);

		page.vibrate.performClick();
		// Type "3" is vibration. Turning it off saves "0" and leaves sound on.
		waitFor("the vibration saved", () -> "0".equals(setting(id, "3")));
		assertFalse(phone.getSwitch(ConfigureUtils.NEW_MESSAGE_VIBRATE));
		assertTrue(phone.getSwitch(ConfigureUtils.NEW_MESSAGE_VOICE));
		page.messageNotify.performClick();
		// Type "1" is the main reminder switch. Turning it off also turns off notify, sound and
		// content display.
		waitFor("the reminders saved", () -> "0".equals(setting(id, "1")));
		assertFalse(phone.getSwitch(ConfigureUtils.NEW_MESSAGE_NOTIFY) || phone.getSwitch(ConfigureUtils.NEW_MESSAGE_VOICE)
				|| phone.getSwitch(ConfigureUtils.NEW_MESSAGE_SHOWCONTENT));

		NotificationManager notes = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		String userData = new JSONObject().put("nick", "小红").put("idUser", other.getInt("idUser")).toString();
		// The other user sends a text through the relay. userData carries the sender's nick and id
		// as the app expects them.
		server().relay.pushText(other.getString("openId"), me.getString("openId"), "你好", userData);
		waitFor("the message", () -> new MessageDao(main).queryNoReadNumForUser() == 1);
		// The message is counted as unread, yet with reminders off no notification is posted.
		assertEquals(0, shadowOf(notes).size());

		page.messageNotify.performClick();
		waitFor("the reminders saved", () -> "1".equals(setting(id, "1")));
		// Turning reminders back on restores only the notify switch; sound and content stay off.
		assertTrue(phone.getSwitch(ConfigureUtils.NEW_MESSAGE_NOTIFY));
		server().relay.pushText(other.getString("openId"), me.getString("openId"), "在吗", userData);
		waitFor("the reminder", () -> shadowOf(notes).size() == 1);
		Notification note = shadowOf(notes).getAllNotifications().get(0);
		// The content stays hidden and the reminder is silent, as switches 4, 2 and 3 are off.
		assertEquals("您有消息提醒", shadowOf(note).getContentText().toString());
		// No default sound, vibration or light is set on the notification.
		assertEquals(0, note.defaults);
	}

	@Test
	public void aboutShowsTheVersionTheNewerOneAndTheAgreement() throws Exception {
		String mobile = newMobile();
		register(mobile, "小明", 23.1, 113.3);
		MainActivity main = loginAs(mobile);
		openSetting(main, R.id.setting_about);
		AboutFragment about = (AboutFragment) top(main);
		// The version shown is the app's own, and the newer-version flag appears once the server
		// reports 1.1.
		assertEquals("1.0", about.version.getText().toString());
		waitFor("the newer version flag", () -> about.updateFlagView.getVisibility() == View.VISIBLE);

		about.versionUpdate.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("检查更新 (1.1)", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("1. 求助列表加载更快"));
		// Accepting the update starts a view intent for the APK under the server's "/files/app"
		// path.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		Intent download = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(server().baseUrl() + "/files/app/app-1.1.apk", download.getDataString());

		about.getView().findViewById(R.id.about_agreement).performClick();
		waitFor("the agreement", () -> top(main) instanceof AgreementFragment);
		AgreementFragment agreement = (AgreementFragment) top(main);
		// The WebView loads its page asynchronously, so the test waits for a URL before comparing
		// it.
		waitFor("the agreement page loaded", () -> shadowOf(agreement.webView).getLastLoadedUrl() != null);
		assertEquals("file:///android_asset/html/siyue_term.html", shadowOf(agreement.webView).getLastLoadedUrl());
	}

	@Test
	public void introductionPageLoads() throws Exception {
		String mobile = newMobile();
		register(mobile, "小明", 23.1, 113.3);
		MainActivity main = loginAs(mobile);
		openSetting(main, R.id.setting_introduction);
		IntroductionFragment intro = (IntroductionFragment) top(main);
		waitFor("the introduction loaded", () -> shadowOf(intro.webView).getLastLoadedUrl() != null);
		assertEquals("file:///android_asset/html/intro.html", shadowOf(intro.webView).getLastLoadedUrl());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void feedbackFromTheHelpPageIsSentAndRefusedWhenEmpty() throws Exception {
		String mobile = newMobile();
		int id = register(mobile, "小明", 23.1, 113.3).getInt("idUser");
		MainActivity main = loginAs(mobile);
		openSetting(main, R.id.setting_about).findViewById(R.id.about_feedback).performClick();
		waitFor("the help page", () -> top(main) instanceof HelpFragment);
		HelpFragment help = (HelpFragment) top(main);
		waitFor("the help page loaded", () -> shadowOf(help.webView).getLastLoadedUrl() != null);
		assertEquals("file:///android_asset/html/help_info.html", shadowOf(help.webView).getLastLoadedUrl());

		// The help page's right button opens the feedback page.
		help.getView().findViewById(R.id.fragment_top_rightBtn).performClick();
		waitFor("the feedback page", () -> top(main) instanceof FeedbackFragment);
		FeedbackFragment feedback = (FeedbackFragment) top(main);
		// Text of spaces only is refused as empty, and the feedback page stays open.
		feedback.mEditText.setText("  ");
		feedback.getView().findViewById(R.id.fragment_top_rightBtn).performClick();
		idle(500);
		assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(feedback, top(main));

		feedback.mEditText.setText("很好用");
		feedback.getView().findViewById(R.id.fragment_top_rightBtn).performClick();
		// Sending goes back to the help page with a thank-you toast.
		waitFor("back on the help page", () -> top(main) == help);
		assertEquals("谢谢你的意见", ShadowToast.getTextOfLatestToast());
		String sent = null;
		synchronized (server().api) {
			// Scans the server's stored feedback for this user's entry. If several match, the last
			// one wins.
			for (Object f : (List<Object>) stored("feedbacks")) {
				JSONObject json = new JSONObject(f.toString());
				if (json.getInt("idUser") == id) {
					sent = json.getString("textContent");
				}
			}
		}
		assertEquals("很好用", sent);
	}
}
