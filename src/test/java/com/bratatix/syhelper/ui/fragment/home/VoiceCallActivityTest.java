package com.bratatix.syhelper.ui.fragment.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratatix.syhelper.ChatTestCase;
import com.bratatix.syhelper.R;
import com.bratatix.syhelper.RelayPeer;
import com.bratatix.syhelper.database.bean.SYMessage;
import com.bratatix.syhelper.database.dao.MessageDao;
import com.bratatix.syhelper.ui.MainActivity;
import com.bratatix.syhelper.ui.fragment.message.ChatFragment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class VoiceCallActivityTest extends ChatTestCase {

	private static String tips(VoiceCallActivity call) {
		return ((TextView) call.findViewById(R.id.voice_call_tips)).getText().toString();
	}

	@Test
	public void callFromTheChatIsAnsweredHungUpAndRecordedInTheChat() throws Exception {
		twoFriends();
		ActivityController<MainActivity> main = loginMain(me.getString("mobile"));
		ChatFragment chat = openChat(main.get());
		chat.getView().findViewById(R.id.chat_fragment_addCB).performClick();
		chat.getView().findViewById(R.id.chat_fragment_phoneBtn).performClick();
		Intent started = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		main.pause();
		VoiceCallActivity call = Robolectric.buildActivity(VoiceCallActivity.class, started).setup().get();
		assertEquals("小红", ((TextView) call.findViewById(R.id.voice_call_nick)).getText().toString());
		waitFor("calling", () -> "呼叫中...".equals(tips(call)));
		JSONObject invite = peer.nextCall();
		assertEquals("invite", invite.getString("event"));
		assertEquals("小明", invite.getString("nick"));
		assertEquals(me.getString("idUser"), invite.getString("phone"));
		String to = me.getString("openId");
		peer.signal(to, invite.getString("callId"), "alerting");
		peer.signal(to, invite.getString("callId"), "answered");
		waitFor("talking", () -> tips(call).startsWith("通话中 00:0"));
		call.findViewById(R.id.voice_call_handUp).performClick();
		assertEquals("released", peer.nextCall().getString("event"));
		waitFor("the call screen to close", call::isFinishing);
		main.resume();
		waitFor("the call record in the chat", () -> last(chat) != null && "phone".equals(last(chat).getType()));
		assertTrue(last(chat).getData().startsWith("通话时长 00:0"));
	}

	@Test
	public void callOfferingHelpRedialsAfterARejectionAndRecordsTheMissedCall() throws Exception {
		double lat = 30 + Math.random(), lng = 104 + Math.random();
		me = register(newMobile(), "小明", lat, lng);
		peer = new RelayPeer(register(newMobile(), "小红", lat, lng));
		call("/requests/add", new JSONObject().put("idUser", peer.profile.getInt("idUser")).put("voicePath", "v.amr")
				.put("voiceTime", 3).put("endLat", lat).put("endLng", lng).put("distance", 0));
		MainActivity main = loginAs(me.getString("mobile"));
		waitForIm();
		ViewPager home = main.findViewById(R.id.home_fragment_viewPager);
		waitFor("the request on home", () -> home.getAdapter().getCount() == 1);
		main.findViewById(R.id.home_fragment_helpBtn).performClick();
		Intent[] started = new Intent[1];
		waitFor("the call screen", () -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
		VoiceCallActivity call = Robolectric.buildActivity(VoiceCallActivity.class, started[0]).setup().get();
		assertEquals("小红", ((TextView) call.findViewById(R.id.voice_call_nick)).getText().toString());
		JSONObject invite = peer.nextCall();
		peer.signal(me.getString("openId"), invite.getString("callId"), "rejected");
		waitFor("the redial", () -> (Integer) field(call, "callCounter") == 1);
		JSONObject again = peer.nextCall();
		assertEquals("invite", again.getString("event"));
		call.findViewById(R.id.voice_call_handUp).performClick();
		assertEquals("released", peer.nextCall().getString("event"));
		waitFor("the call screen to close", call::isFinishing);
		idle(200);
		SYMessage record = new MessageDao(main).queryLatestMessage(me.getString("openId"), peer.openId());
		assertEquals("phone", record.getType());
		assertEquals("未接听, 点击回拨", record.getData());
		assertEquals("小红", record.getAccountname());
	}

	@Test
	public void incomingCallShowsTheCallerAndIsAcceptedOrRejected() throws Exception {
		twoFriends();
		String portrait = "portrait-" + peer.openId() + ".jpg";
		upload(portrait);
		call("/users/update", new JSONObject().put("idUser", peer.profile.getInt("idUser")).put("portrait", portrait));
		MainActivity main = loginAs(me.getString("mobile"));
		waitForIm();
		String to = me.getString("openId");
		// accepted, then the caller hangs up
		assertTrue(peer.signal(to, "call-1", "invite"));
		VoiceCallActivity call = ringing(main);
		View answerOrNot = call.findViewById(R.id.voice_call_accept_or_reject_view);
		assertEquals(View.VISIBLE, answerOrNot.getVisibility());
		assertEquals("alerting", peer.nextCall().getString("event"));
		waitFor("the caller's name and picture", () -> "小红".equals(((TextView) call.findViewById(R.id.voice_call_nick)).getText().toString())
				&& ((ImageView) call.findViewById(R.id.voice_call_avatar)).getDrawable() instanceof BitmapDrawable);
		call.findViewById(R.id.voice_call_accept).performClick();
		assertEquals(View.GONE, answerOrNot.getVisibility());
		assertEquals(View.VISIBLE, call.findViewById(R.id.voice_call_handUp_view).getVisibility());
		assertEquals("answered", peer.nextCall().getString("event"));
		waitFor("talking", () -> tips(call).startsWith("通话中 00:0"));
		peer.signal(to, "call-1", "released");
		waitFor("the call screen to close", call::isFinishing);
		SYMessage record = new MessageDao(main).queryLatestMessage(to, peer.openId());
		assertTrue(record.getData().startsWith("通话时长 00:0"));
		// rejected
		assertTrue(peer.signal(to, "call-2", "invite"));
		VoiceCallActivity second = ringing(main);
		assertEquals("alerting", peer.nextCall().getString("event"));
		waitFor("the caller's profile", () -> "小红".equals(((TextView) second.findViewById(R.id.voice_call_nick)).getText().toString()));
		second.findViewById(R.id.voice_call_reject).performClick();
		assertEquals("rejected", peer.nextCall().getString("event"));
		waitFor("the call screen to close", second::isFinishing);
		assertEquals("未接听, 点击回拨", new MessageDao(main).queryLatestMessage(to, peer.openId()).getData());
	}

	/** The call screen the IM stand-in started on the application for an incoming call. */
	private static VoiceCallActivity ringing(MainActivity main) {
		Intent[] started = new Intent[1];
		waitFor("the incoming call", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(VoiceCallActivity.class.getName(), started[0].getComponent().getClassName());
		return Robolectric.buildActivity(VoiceCallActivity.class, started[0]).setup().get();
	}

	private static void upload(String key) throws Exception {
		Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("syhelper.server") + "/files/" + key).openConnection();
		c.setRequestMethod("PUT");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(bytes.toByteArray());
		}
		c.getInputStream().close();
	}
}
