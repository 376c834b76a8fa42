/*
 * Drives VoiceCallActivity through outgoing and incoming voice calls against a peer from
 * ChatTestCase. The peer reports the call events the app sends through nextCall and pushes events
 * back through signal. Outgoing calls start from the chat's phone button or the home page's help
 * button. Robolectric only records started activities, so the test takes the Intent from the
 * shadow and builds the activity itself with open. Each case follows the tip text from calling to
 * talking to closed, then checks the call record written afterwards.
 */
package com.bratatix.syhelper.ui.fragment.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.bratatix.syhelper.ChatTestCase;
import com.bratatix.syhelper.R;
import com.bratatix.syhelper.RelayPeer;
import com.bratatix.syhelper.ui.MainActivity;
import com.bratatix.syhelper.ui.fragment.message.ChatFragment;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class VoiceCallActivityTest extends ChatTestCase {

	/**
	 * setup runs the activity built from the recorded Intent through create, start and resume.
	 */
	private static VoiceCallActivity open(Intent intent) {
		return Robolectric.buildActivity(VoiceCallActivity.class, intent).setup().get();
	}

	/**
	 * Compares the gender icon by the drawable resource the sex ImageView was made from.
	 */
	private static int sexIcon(VoiceCallActivity call) {
		return shadowOf(((ImageView) call.findViewById(R.id.voice_call_sex)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void callFromTheChatIsAnsweredHungUpAndRecordedInTheChat() throws Exception {
		twoFriends();
		MainActivity main = loginAs(me.getString("mobile"));
		ChatFragment chat = openChat(main);
		chat.getView().findViewById(R.id.chat_fragment_addCB).performClick();
		chat.getView().findViewById(R.id.chat_fragment_phoneBtn).performClick();
		// The phone button starts the call screen for a result, so the Intent is taken from that
		// queue, unlike the help case below.
		Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
		Instrumentation host = InstrumentationRegistry.getInstrumentation();
		// MainActivity is paused by hand while the call screen is up and resumed after it
		// finishes, before the record is looked for in the chat.
		host.callActivityOnPause(main);
		VoiceCallActivity call = open(started);
		assertEquals("小红", text(call, R.id.voice_call_nick));
		assertEquals(R.drawable.sex_male_check, sexIcon(call)); // 小红 registered as "M"
		waitFor("calling", () -> "呼叫中...".equals(text(call, R.id.voice_call_tips)));
		JSONObject invite = peer.nextCall();
		assertEquals("invite", invite.getString("event"));
		assertEquals("小明", invite.getString("nick"));
		// The invite carries the caller's own idUser in its phone field and the caller's nick.
		assertEquals(me.getString("idUser"), invite.getString("phone"));
		// The callee's side sends alerting, then answered; only after answered should the tip show
		// the talk timer, which starts at 00:0.
		peer.signal(me.getString("openId"), invite.getString("callId"), "alerting");
		peer.signal(me.getString("openId"), invite.getString("callId"), "answered");
		waitFor("talking", () -> text(call, R.id.voice_call_tips).startsWith("通话中 00:0"));
		call.findViewById(R.id.voice_call_handUp).performClick();
		// Hanging up must reach the peer as a released event before the screen finishes.
		assertEquals("released", peer.nextCall().getString("event"));
		waitFor("the call screen to close", call::isFinishing);
		host.callActivityOnResume(main);
		waitFor("the call record in the chat", () -> "phone".equals(last(chat).getType()));
		assertTrue(last(chat).getData().startsWith("通话时长 00:0"));
	}

	@Test
	public void callOfferingHelpRedialsAfterARejectionAndRecordsTheMissedCall() throws Exception {
		twoNeighbours();
		askForHelp();
		MainActivity main = login();
		ViewPager home = main.findViewById(R.id.home_fragment_viewPager);
		// The help button needs the request listed on home, so the test first waits for the pager
		// to hold one page.
		waitFor("the request on home", () -> home.getAdapter().getCount() == 1);
		main.findViewById(R.id.home_fragment_helpBtn).performClick();
		Intent[] started = new Intent[1];
		// The Intent may arrive after the click returns, so it is polled; the one-element array
		// lets the lambda store it, as a lambda cannot assign a local.
		waitFor("the call screen", () -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
		VoiceCallActivity call = open(started[0]);
		assertEquals("小红", text(call, R.id.voice_call_nick));
		peer.signal(me.getString("openId"), peer.nextCall().getString("callId"), "rejected");
		// After a rejection the activity is expected to redial: its private callCounter, read
		// through field, becomes 1, and a second invite reaches the peer.
		waitFor("the redial", () -> (Integer) field(call, "callCounter") == 1);
		assertEquals("invite", peer.nextCall().getString("event"));
		call.findViewById(R.id.voice_call_handUp).performClick();
		assertEquals("released", peer.nextCall().getString("event"));
		waitFor("the call record", () -> latest() != null);
		assertEquals("phone", latest().getType());
		// A call that ends unanswered is stored as a phone record with the missed-call text and
		// the callee's nick as account name.
		assertEquals("未接听, 点击回拨", latest().getData());
		assertEquals("小红", latest().getAccountname());
	}

	@Test
	public void incomingCallShowsTheCallerAndIsAcceptedOrRejected() throws Exception {
		twoFriends();
		// The portrait file is named after the peer's openId and set on the peer's profile, so the
		// incoming screen has a caller picture to load.
		String portrait = "portrait-" + peer.openId() + ".jpg";
		RelayPeer.upload(portrait, jpeg());
		call("/users/update", new JSONObject().put("idUser", peer.profile.getInt("idUser")).put("portrait", portrait));
		login();
		String to = me.getString("openId");
		// accepted, then the caller hangs up
		assertTrue(peer.signal(to, "call-1", "invite"));
		VoiceCallActivity call = ringing();
		View answerOrNot = call.findViewById(R.id.voice_call_accept_or_reject_view);
		assertEquals(View.VISIBLE, answerOrNot.getVisibility());
		waitFor("the caller's name and picture", () -> "小红".equals(text(call, R.id.voice_call_nick))
				&& ((ImageView) call.findViewById(R.id.voice_call_avatar)).getDrawable() instanceof BitmapDrawable);
		call.findViewById(R.id.voice_call_accept).performClick();
		// Accepting swaps the accept/reject panel for the hang-up panel and sends answered to the
		// caller.
		assertEquals(View.GONE, answerOrNot.getVisibility());
		assertEquals(View.VISIBLE, call.findViewById(R.id.voice_call_handUp_view).getVisibility());
		assertEquals("answered", peer.nextCall().getString("event"));
		waitFor("talking", () -> text(call, R.id.voice_call_tips).startsWith("通话中 00:0"));
		peer.signal(to, "call-1", "released");
		waitFor("the call screen to close", call::isFinishing);
		assertTrue(latest().getData().startsWith("通话时长 00:0"));
		// rejected
		assertTrue(peer.signal(to, "call-2", "invite"));
		VoiceCallActivity second = ringing();
		waitFor("the caller's profile", () -> "小红".equals(text(second, R.id.voice_call_nick)));
		assertEquals(R.drawable.sex_male_check, sexIcon(second));
		second.findViewById(R.id.voice_call_reject).performClick();
		assertEquals("rejected", peer.nextCall().getString("event"));
		waitFor("the call screen to close", second::isFinishing);
		assertEquals("未接听, 点击回拨", latest().getData());
		// the caller hangs up before the caller's profile has come: the screen closes all the same
		assertTrue(peer.signal(to, "call-3", "invite"));
		// Holding the monitor of server().api keeps the server from answering the caller's profile
		// request, so released reaches the screen first; the screen must still finish inside the
		// block.
		synchronized (server().api) {
			VoiceCallActivity third = ringing();
			peer.signal(to, "call-3", "released");
			waitFor("the call screen to close", third::isFinishing);
		}
	}

	/** The call screen the IM stand-in started on the application for an incoming call; the caller hears it ring. */
	private VoiceCallActivity ringing() throws Exception {
		Intent[] started = new Intent[1];
		// Incoming call screens are started on the application, not on an activity, so the
		// application's shadow is polled.
		waitFor("the incoming call", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		// Building the screen is preceded by checking that the caller was sent alerting.
		assertEquals("alerting", peer.nextCall().getString("event"));
		return open(started[0]);
	}
}
