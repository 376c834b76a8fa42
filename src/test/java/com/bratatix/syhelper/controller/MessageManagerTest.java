/*
 * Checks how incoming chat messages and server pushes are made known to the user, through a second
 * account that sends over the relay and the app logged in as the first. In the front, a message
 * lights the new-message dot, rings, vibrates and refreshes an open conversation list, each as the
 * switches allow. In the background, the app posts a notification whose text follows the switches,
 * and tapping it opens the chat. hearRings must run before anything arrives, because only players
 * created after its listener is set are counted.
 */
package com.bratatix.syhelper.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.bratatix.syhelper.ChatTestCase;
import com.bratatix.syhelper.R;
import com.bratatix.syhelper.database.dao.MessageDao;
import com.bratatix.syhelper.ui.MainActivity;
import com.bratatix.syhelper.ui.fragment.message.ChatFragment;
import com.bratatix.syhelper.ui.fragment.message.MessageFragment;
import com.bratatix.syhelper.utils.ConfigureUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

public class MessageManagerTest extends ChatTestCase {

	/**
	 * Filled by the create listener that hearRings sets; ringsPlayed counts only those players
	 * that were started.
	 */
	private final List<MediaPlayer> rings = new ArrayList<MediaPlayer>();

	/** Lets the notification sound play and collects the players that play it. */
	private void hearRings(Context context) {
		// Gives the default notification sound a 500 ms length, so a shadow player set to it can
		// be prepared and started.
		DataSource ring = DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		ShadowMediaPlayer.addMediaInfo(ring, new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> rings.add(player));
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
	}

	/**
	 * Counts both STARTED and PLAYBACK_COMPLETED, so a 500 ms ring that already ended while the
	 * looper idled still counts, and a player that was only created does not.
	 */
	private long ringsPlayed() {
		return rings.stream().filter(p -> EnumSet.of(ShadowMediaPlayer.State.STARTED, ShadowMediaPlayer.State.PLAYBACK_COMPLETED)
				.contains(shadowOf(p).getState())).count();
	}

	/**
	 * Reads the text of the notification the app posts under id 1; it throws if none is posted, so
	 * callers wait for one first.
	 */
	private static String notice(NotificationManager nm) {
		return shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void inFrontItRingsVibratesAsSwitchedLightsTheDotAndRefreshesTheList() throws Exception {
		twoFriends();
		MainActivity main = login();
		inFront(MainActivity.class);
		hearRings(main);
		String to = me.getString("openId");
		// online messages without userData and call messages (msgType 2) are neither stored nor reminded
		peer.sendText(to, "无名", null);
		// msgType 2 in the userData marks this one as a call message.
		peer.sendText(to, "小红 在呼叫你...", new JSONObject(peer.userData()).put("msgType", 2).toString());
		peer.say(to, "在吗");
		View dot = main.findViewById(R.id.home_fragment_message_coming);
		waitFor("the new-message dot", () -> dot.getVisibility() == View.VISIBLE);
		// Only the message with userData was stored, so it is the latest one.
		assertEquals("在吗", latest().getData());
		// One unread, not three, shows that the two messages before it were dropped.
		assertEquals(1, new MessageDao(main).queryNoReadNumForUser());
		assertEquals(1L, ringsPlayed());
		assertEquals(500, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// sound and vibration off; the open conversation list is refreshed
		ConfigureUtils.getInstance(main).setSwitch(ConfigureUtils.NEW_MESSAGE_VOICE, false);
		ConfigureUtils.getInstance(main).setSwitch(ConfigureUtils.NEW_MESSAGE_VIBRATE, false);
		// Clears the recorded vibration, so the later check for 0 ms sees only what comes after
		// the switches are off.
		ShadowVibrator.reset();
		main.findViewById(R.id.home_fragment_messageIv).performClick();
		// Opening the message tab hides the dot at once.
		assertEquals(View.GONE, dot.getVisibility());
		waitFor("the conversations", () -> top(main) instanceof MessageFragment);
		ListView list = top(main).getView().findViewById(R.id.message_fragment_sylistview);
		waitFor("one unread", () -> rows(list).size() == 1 && rows(list).get(0).getNoReadNum() == 1);
		peer.say(to, "还在吗");
		// The second message raises the unread count on the same row instead of adding a row.
		waitFor("two unread", () -> rows(list).size() == 1 && rows(list).get(0).getNoReadNum() == 2);
		assertEquals("还在吗", rows(list).get(0).getData());
		// Still one ring: the second message came with the sound switch off.
		assertEquals(1L, ringsPlayed());
		assertEquals(0, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertEquals(View.VISIBLE, dot.getVisibility());
	}

	@Test
	public void inTheBackgroundItNotifiesAndTheNotificationOpensTheChat() throws Exception {
		twoFriends();
		// what came while offline is stored, even without userData, but for the server's notices; the first is reminded
		String to = me.getString("openId");
		// Sent while the app is logged out, so it arrives in the offline batch at login.
		peer.sendText(to, "离线", null);
		JSONObject third = register(newMobile(), "小刚", 23.1, 113.3);
		// The third account's friend application makes the server send a notice, queued between
		// the two peer messages.
		call("/friends/add", new JSONObject().put("idUser", third.getInt("idUser")).put("idUserFriend", me.getInt("idUser")));
		peer.say(to, "离线一"); // after the push in the same batch
		MainActivity main = login();
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("the notification", () -> shadowOf(nm).getNotification(1) != null);
		// The notice shows the first stored message; it had no userData, so the nick before the
		// colon is empty.
		assertEquals(":离线", notice(nm));
		// Two unread: both peer messages, but not the server notice.
		assertEquals(2, new MessageDao(main).queryNoReadNumForUser());
		assertEquals("离线一", latest().getData());
		assertTrue(ConfigureUtils.getInstance(main).getIsFriendApply());
		// Clears the notifications, so the next wait sees a newly posted one rather than the old
		// one.
		nm.cancelAll();
		peer.say(to, "你好");
		waitFor("the notification", () -> shadowOf(nm).getNotification(1) != null);
		assertEquals("小红:你好", notice(nm));
		Intent open = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		// Starting MainActivity with the notification's intent, as the system would, opens the
		// chat page.
		MainActivity again = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		waitFor("the chat", () -> top(again) instanceof ChatFragment);
		assertEquals(peer.openId(), field(MessageManager.getInstance(main), "mTo"));
		// switch 4 off hides the text, switch 1 off posts none
		ConfigureUtils.getInstance(main).setSwitch(ConfigureUtils.NEW_MESSAGE_SHOWCONTENT, false);
		nm.cancelAll();
		peer.say(to, "秘密");
		waitFor("the notification", () -> shadowOf(nm).getNotification(1) != null);
		assertEquals("您有消息提醒", notice(nm));
		ConfigureUtils.getInstance(main).setSwitch(ConfigureUtils.NEW_MESSAGE_NOTIFY, false);
		nm.cancelAll();
		peer.say(to, "再见");
		// Waits on the stored message, because a notification that never comes cannot be awaited.
		waitFor("the message stored", () -> "再见".equals(latest().getData()));
		assertNull(shadowOf(nm).getNotification(1));
	}

	@Test
	public void serverPushesLightTheFriendDotsAndReloadHome() throws Exception {
		twoNeighbours();
		MainActivity main = login();
		inFront(MainActivity.class);
		ViewPager home = main.findViewById(R.id.home_fragment_viewPager);
		// The peer asks to be a friend, which reaches the app as a server push.
		call("/friends/add", new JSONObject().put("idUser", peer.profile.getInt("idUser")).put("idUserFriend", me.getInt("idUser")));
		waitFor("the friend-application dot", () -> main.findViewById(R.id.home_fragment_friend_apply).getVisibility() == View.VISIBLE);
		assertTrue(ConfigureUtils.getInstance(main).getIsFriendApply());
		askForHelp();
		waitFor("the request on home", () -> home.getAdapter().getCount() == 1);
		// Pushes are not counted as unread messages.
		assertEquals(0, new MessageDao(main).queryNoReadNumForUser());
	}
}
