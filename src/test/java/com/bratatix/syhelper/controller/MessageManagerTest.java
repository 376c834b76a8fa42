package com.bratatix.syhelper.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.bratatix.syhelper.database.bean.SYMessage;
import com.bratatix.syhelper.database.dao.MessageDao;
import com.bratatix.syhelper.ui.MainActivity;
import com.bratatix.syhelper.ui.fragment.message.ChatFragment;
import com.bratatix.syhelper.ui.fragment.message.MessageFragment;
import com.bratatix.syhelper.utils.ConfigureUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

public class MessageManagerTest extends ChatTestCase {

	private final List<MediaPlayer> rings = new ArrayList<MediaPlayer>();

	/** Lets the notification sound play and collects the players that play it. */
	private void hearRings(Context context) {
		DataSource ring = DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		ShadowMediaPlayer.addMediaInfo(ring, new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> rings.add(player));
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
	}

	private int ringsPlayed() {
		DataSource ring = DataSource.toDataSource(RuntimeEnvironment.getApplication(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		int n = 0;
		for (MediaPlayer p : rings) {
			ShadowMediaPlayer.State state = shadowOf(p).getState();
			if (ring.equals(shadowOf(p).getDataSource()) && (state == ShadowMediaPlayer.State.STARTED || state == ShadowMediaPlayer.State.PLAYBACK_COMPLETED)) {
				n++;
			}
		}
		return n;
	}

	/** The text of the latest message stored between the app's account and the peer. */
	private String latest(Context context) throws Exception {
		SYMessage m = new MessageDao(context).queryLatestMessage(me.getString("openId"), peer.openId());
		return m == null ? null : m.getData();
	}

	@Test
	public void inFrontItRingsVibratesAsSwitchedLightsTheDotAndRefreshesTheList() throws Exception {
		twoFriends();
		MainActivity main = loginAs(me.getString("mobile"));
		waitForIm();
		inFront(MainActivity.class);
		hearRings(main);
		String to = me.getString("openId");
		peer.sendText(to, "在吗", peer.userData());
		View dot = main.findViewById(R.id.home_fragment_message_coming);
		waitFor("the new-message dot", () -> dot.getVisibility() == View.VISIBLE);
		assertEquals(1, ringsPlayed());
		assertEquals(500, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// sound and vibration off; the open conversation list is refreshed
		ConfigureUtils.getInstance(main).setSwitch(ConfigureUtils.NEW_MESSAGE_VOICE, false);
		ConfigureUtils.getInstance(main).setSwitch(ConfigureUtils.NEW_MESSAGE_VIBRATE, false);
		ShadowVibrator.reset();
		main.findViewById(R.id.home_fragment_messageIv).performClick();
		assertEquals(View.GONE, dot.getVisibility());
		waitFor("the conversations", () -> top(main) instanceof MessageFragment);
		ListView list = top(main).getView().findViewById(R.id.message_fragment_sylistview);
		waitFor("one unread", () -> rows(list).size() == 1 && rows(list).get(0).getNoReadNum() == 1);
		peer.sendText(to, "还在吗", peer.userData());
		waitFor("two unread", () -> rows(list).size() == 1 && rows(list).get(0).getNoReadNum() == 2);
		assertEquals("还在吗", rows(list).get(0).getData());
		assertEquals(1, ringsPlayed());
		assertEquals(0, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertEquals(View.VISIBLE, dot.getVisibility());
	}

	@Test
	public void inTheBackgroundItNotifiesAndTheNotificationOpensTheChat() throws Exception {
		twoFriends();
		MainActivity main = loginAs(me.getString("mobile"));
		waitForIm();
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		String to = me.getString("openId");
		peer.sendText(to, "你好", peer.userData());
		waitFor("the notification", () -> shadowOf(nm).getNotification(1) != null);
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals("小红:你好", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		MainActivity again = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		waitFor("the chat", () -> top(again) instanceof ChatFragment);
		assertEquals(peer.openId(), field(MessageManager.getInstance(main), "mTo"));
		// switch 4 off hides the text, switch 1 off posts none
		ConfigureUtils.getInstance(main).setSwitch(ConfigureUtils.NEW_MESSAGE_SHOWCONTENT, false);
		nm.cancelAll();
		peer.sendText(to, "秘密", peer.userData());
		waitFor("the notification", () -> shadowOf(nm).getNotification(1) != null);
		assertEquals("您有消息提醒", shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		ConfigureUtils.getInstance(main).setSwitch(ConfigureUtils.NEW_MESSAGE_NOTIFY, false);
		nm.cancelAll();
		peer.sendText(to, "再见", peer.userData());
		waitFor("the message stored", () -> "再见".equals(latest(main)));
		assertNull(shadowOf(nm).getNotification(1));
	}

	@Test
	public void serverPushesLightTheFriendDotsAndReloadHome() throws Exception {
		double lat = 30 + Math.random(), lng = 104 + Math.random();
		me = register(newMobile(), "小明", lat, lng);
		JSONObject other = register(newMobile(), "小红", lat, lng);
		MainActivity main = loginAs(me.getString("mobile"));
		waitForIm();
		inFront(MainActivity.class);
		ViewPager home = main.findViewById(R.id.home_fragment_viewPager);
		assertEquals(0, home.getAdapter().getCount());
		call("/friends/add", new JSONObject().put("idUser", other.getInt("idUser")).put("idUserFriend", me.getInt("idUser")));
		waitFor("the friend-application dot", () -> main.findViewById(R.id.home_fragment_friend_apply).getVisibility() == View.VISIBLE);
		assertTrue(ConfigureUtils.getInstance(main).getIsFriendApply());
		call("/requests/add", new JSONObject().put("idUser", other.getInt("idUser")).put("voicePath", "v.amr").put("voiceTime", 3)
				.put("endLat", lat).put("endLng", lng).put("distance", 0));
		waitFor("the request on home", () -> home.getAdapter().getCount() == 1);
		assertEquals(0, new MessageDao(main).queryNoReadNumForUser());
	}

	@Test
	public void onlineUserDataAndMsgTypeDecideWhatIsStoredAndReminded() throws Exception {
		twoFriends();
		MainActivity main = loginAs(me.getString("mobile"));
		waitForIm();
		inFront(MainActivity.class);
		hearRings(main);
		String to = me.getString("openId");
		peer.sendText(to, "无名", null);
		peer.sendText(to, "小红 在呼叫你...", new JSONObject(peer.userData()).put("msgType", 2).toString());
		JSONObject push = new JSONObject().put("textContent", "通知").put("receiver", to).put("objectType", 1);
		peer.sendText(to, "正文", new JSONObject().put("msgType", 1024).put("pushMsg", push).toString());
		peer.sendText(to, "好", peer.userData());
		waitFor("the last message stored", () -> "好".equals(latest(main)));
		MessageDao dao = new MessageDao(main);
		assertEquals(2, dao.queryNoReadNum(to, peer.openId()));
		List<SYMessage> stored = dao.queryForPage(to, peer.openId(), "0", "0");
		assertEquals(2, stored.size());
		assertEquals("通知", stored.get(1).getData());
		assertEquals("小红", stored.get(0).getAccountname());
		assertEquals(peer.profile.getString("idUser"), stored.get(0).getIdUser());
		assertEquals("receive", stored.get(0).getSource());
		assertEquals(2, ringsPlayed());
	}

	@Test
	public void offlineMessagesAreStoredEvenWithoutUserDataAndTheFirstIsReminded() throws Exception {
		twoFriends();
		String to = me.getString("openId");
		peer.sendText(to, "离线", null);
		peer.sendText(to, "好", peer.userData());
		JSONObject third = register(newMobile(), "小刚", 23.1, 113.3);
		call("/friends/add", new JSONObject().put("idUser", third.getInt("idUser")).put("idUserFriend", me.getInt("idUser")));
		MainActivity main = loginAs(me.getString("mobile"));
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("the notification", () -> shadowOf(nm).getNotification(1) != null);
		assertEquals(":离线", shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(2, new MessageDao(main).queryNoReadNumForUser());
		assertEquals("好", latest(main));
		assertTrue(ConfigureUtils.getInstance(main).getIsFriendApply());
	}
}
