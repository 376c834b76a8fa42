/*
 * Tests the friend profile page and the friend actions reached from it, from the chat menu and
 * from the help lists. Each test sets up users, relations and pictures on the stub server through
 * the FriendTestCase helpers, logs in, opens pages as a user would, and waits for answers to reach
 * the views. It then checks visible widgets against relations read back with rel. buttons
 * condenses the profile's four relation-driven controls into a string of 1s and 0s, so each
 * relation case is one assertion. changeAnswers and holding server().api set up lost, late or
 * partial replies.
 */
package com.bratatix.syhelper.ui.fragment.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.database.dao.MessageDao;
import com.bratatix.syhelper.ui.MainActivity;
import com.bratatix.syhelper.ui.fragment.message.ChatFragment;
import com.bratatix.syhelper.ui.fragment.message.MessageFragment;
import com.bratatix.syhelper.ui.widget.RelationDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FriendProfileTest extends FriendTestCase {

	@Test
	public void friendsProfileShowsThreePhotosChatsAndDeletes() throws Exception {
		String mobile = newMobile();
		JSONObject me = register(mobile, "我", 23.1, 113.3);
		JSONObject friend = register(newMobile(), "老朋友", 23.1, 113.3);
		befriend(me, friend);
		List<String> keys = new ArrayList<>();
		// Each key is inserted at index 0, so keys ends newest first: red, green, blue, yellow
		// give keys for yellow, blue, green, red.
		for (int color : new int[] { 0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffff00 }) {
			// The profile is expected to show the three newest photos in that order, which is why
			// keys.subList(0, 3) is compared below.
			keys.add(0, addPicture(friend, color));
		}
		MainActivity main = loginAs(mobile);
		FriendFragment friends = openSide(main, R.id.sidebar_fragment_friendTv, FriendFragment.class);
		ListView list = friends.getView().findViewById(R.id.country_lvcountry);
		waitFor("the friend", () -> row(list, R.id.sort_item_title, "老朋友") != null);
		// Position 0 is passed along with the friend's row view.
		list.performItemClick(row(list, R.id.sort_item_title, "老朋友"), 0, 0);

		FriendProfileFragment profile = waitTop(main, FriendProfileFragment.class);
		View page = profile.getView();
		View third = page.findViewById(R.id.friend_profile_imageview_3);
		// The third slot is waited on because the photo tags are compared as a whole only once all
		// three are set.
		waitFor("three photos", () -> third.getTag() != null);
		assertEquals(keys.subList(0, 3), List.of(page.findViewById(R.id.friend_profile_imageview_1).getTag(),
				page.findViewById(R.id.friend_profile_imageview_2).getTag(), third.getTag()));
		assertEquals(View.VISIBLE, page.findViewById(R.id.friend_profile_no_image_layout).getVisibility());
		// The validate button is hidden for an existing friend.
		assertEquals(View.GONE, page.findViewById(R.id.friend_profile_validate).getVisibility());
		TextView nick = page.findViewById(R.id.mine_profile_nick);
		waitFor("the profile", () -> "老朋友".equals(nick.getText().toString()));
		ImageView sex = page.findViewById(R.id.friend_profile_sex);
		// The sex icon is checked by the drawable resource it was created from.
		assertEquals(R.drawable.sex_male_check, shadowOf(sex.getDrawable()).getCreatedFromResId());

		page.findViewById(R.id.friend_profile_talking).performClick();
		ChatFragment chat = waitTop(main, ChatFragment.class);
		TextView title = chat.getView().findViewById(R.id.fragment_top_titleTV);
		assertEquals("老朋友", title.getText().toString());
		// Back from the chat leaves the same profile page, so page still refers to its live view.
		back(main);

		// More icon, then the delete entry of its dialog, then the positive button of the confirm
		// dialog.
		page.findViewById(R.id.fragment_top_rightIcon).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Compared by identity: the friends page opened earlier comes back to the top, not a new
		// one.
		waitFor("the friend deleted", () -> top(main) == friends);
		assertEquals(0, rel(me, friend));
	}

	@Test
	public void photosOpenTheAlbumWhenTheProfileFailedToCome() throws Exception {
		String mobile = newMobile();
		JSONObject me = register(mobile, "我", 23.1, 113.3);
		JSONObject friend = register(newMobile(), "老朋友", 23.1, 113.3);
		befriend(me, friend);
		addPicture(friend, 0xffff0000);
		MainActivity main = loginAs(mobile);
		// &= keeps each answer's own outcome and marks only answers whose URL ends in "/users" as
		// failed.
		changeAnswers(main, c -> c._isSuccess &= !c._url.endsWith("/users")); // the profile's answer lost
		// A profile can be opened directly with the user id as its parameter.
		main._syFragmentManager.showContent(FriendProfileFragment.class.getName(), friend.getInt("idUser"));
		View photo = waitTop(main, FriendProfileFragment.class).getView().findViewById(R.id.friend_profile_imageview_1);
		waitFor("the photo", () -> photo.getTag() != null);
		// The photos still load without the profile's answer, and tapping one opens the album of
		// that user id.
		photo.performClick();
		assertEquals(friend.getInt("idUser"), waitTop(main, GalleryFragment.class).userId);
	}

	@Test
	public void relationCodesDecideTheProfileButtonsAndTheChatMenu() throws Exception {
		String mobile = newMobile();
		JSONObject me = register(mobile, "我", 23.1, 113.3);
		JSONObject stranger = register(newMobile(), "路人", 23.1, 113.3);
		JSONObject friend = register(newMobile(), "朋友", 23.1, 113.3);
		JSONObject asked = register(newMobile(), "被申请人", 23.1, 113.3);
		JSONObject waiting = register(newMobile(), "等待者", 23.1, 113.3);
		JSONObject applicant = register(newMobile(), "申请人", 23.1, 113.3);
		befriend(me, friend);
		apply(me, asked);
		apply(waiting, me);
		apply(applicant, me);
		MainActivity main = loginAs(mobile);

		// Leaving a profile before its replies come (the server held meanwhile): it stays closed.
		synchronized (server().api) {
			main._syFragmentManager.showContent(FriendProfileFragment.class.getName(), friend.getInt("idUser"));
			// Lets the profile's requests go out while the server is held, then leaves the page
			// before any reply.
			idle(600);
			back(main);
		}
		// After the server is released, a second passes so the late replies can arrive; home must
		// still be on top.
		long end = System.currentTimeMillis() + 1000;
		waitFor("the replies", () -> System.currentTimeMillis() > end);
		assertTrue(top(main) instanceof HomeFragment);

		// validate, cancel, talking and the more icon: shown (1) or not (0), for 0, 1, 3, 2.
		assertEquals("0000", buttons(main, stranger));
		back(main);
		assertEquals("0011", buttons(main, friend));
		back(main);
		assertEquals("0001", buttons(main, asked));
		back(main);
		assertEquals("1101", buttons(main, waiting));
		// Cancel on a waiting applicant closes the profile and returns home, and the server still
		// reports relation 2.
		top(main).getView().findViewById(R.id.friend_profile_cancel).performClick();
		idle(600);
		assertTrue(top(main) instanceof HomeFragment);
		assertEquals(2, rel(me, waiting));

		assertEquals("1101", buttons(main, applicant));
		View page = top(main).getView();
		// Validate accepts the application: talking appears, validate hides, and the server
		// reports friends (1).
		page.findViewById(R.id.friend_profile_validate).performClick();
		waitFor("accepted", () -> page.findViewById(R.id.friend_profile_talking).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, page.findViewById(R.id.friend_profile_validate).getVisibility());
		assertEquals(1, rel(me, applicant));

		// The chat's menu: a friend's profile for 1, "add as friend" for any other code.
		for (int code = 0; code < 4; code++) {
			// The chat's relation menu is built directly for each code 0 to 3, with the friend's
			// id.
			RelationDialog menu = new RelationDialog(main, R.style.sydialog);
			menu.init(code, friend.getInt("idUser"));
			assertEquals(code == 1 ? View.GONE : View.VISIBLE,
					menu.findViewById(R.id.chat_fragment_relation_friend).getVisibility());
			assertEquals(code == 1 ? View.VISIBLE : View.GONE,
					menu.findViewById(R.id.chat_fragment_relation_profile).getVisibility());
			if (code == 1) {
				// The applicant's profile is closed first, so the profile that opens next is the
				// one the menu asks for.
				back(main);
				menu.findViewById(R.id.chat_fragment_relation_profile).performClick();
				FriendProfileFragment profile = waitTop(main, FriendProfileFragment.class);
				// The profile receives the user id given to init as its parameter.
				assertEquals(friend.getInt("idUser"), profile._paramObj);
			}
		}
	}

	/**
	 * Opens the profile of other as the app opens one, waits for its relation, and gives the
	 * visibility of validate, cancel, talking and the more icon as 1 and 0.
	 */
	private String buttons(MainActivity main, JSONObject other) throws Exception {
		main._syFragmentManager.showContent(FriendProfileFragment.class.getName(), other.getInt("idUser"));
		FriendProfileFragment profile = waitTop(main, FriendProfileFragment.class);
		TextView nick = profile.getView().findViewById(R.id.mine_profile_nick);
		// The nick appearing shows the profile's answer has come before any button is read.
		waitFor("the profile", () -> other.getString("nick").equals(nick.getText().toString()));
		// Any relation but 0 shows the more icon; 0 shows nothing, so that waits a second.
		View more = profile.getView().findViewById(R.id.fragment_top_rightIcon);
		long end = System.currentTimeMillis() + 1000;
		waitFor("the relation", () -> more.getVisibility() == View.VISIBLE || System.currentTimeMillis() > end);
		StringBuilder shown = new StringBuilder();
		// The digits follow this order, so "1101" means validate and cancel shown, talking hidden,
		// more icon shown.
		for (int id : new int[] { R.id.friend_profile_validate, R.id.friend_profile_cancel,
				R.id.friend_profile_talking, R.id.fragment_top_rightIcon }) {
			shown.append(profile.getView().findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0);
		}
		return shown.toString();
	}

	@Test
	public void applyFromAChatsMenu() throws Exception {
		String mobile = newMobile();
		JSONObject me = register(mobile, "我", 23.1, 113.3);
		JSONObject stranger = register(newMobile(), "陌生人", 23.1, 113.3);
		MainActivity main = loginAs(mobile);
		// The user data the pushed message carries, as the chat reads the sender from it.
		JSONObject userData = new JSONObject().put("nick", "陌生人").put("portrait", "").put("gender", "F")
				.put("idUser", stranger.getInt("idUser"));
		// The relay delivers a text from the stranger to me by their openIds.
		server().relay.pushText(stranger.getString("openId"), me.getString("openId"), "你好", userData.toString());
		// Waits until the message is stored as unread before the messages page is opened.
		waitFor("the message stored", () -> new MessageDao(main).queryNoReadNumForUser() > 0);

		main.findViewById(R.id.home_fragment_messageIv).performClick();
		MessageFragment messages = waitTop(main, MessageFragment.class);
		ListView list = messages.getView().findViewById(R.id.message_fragment_sylistview);
		waitFor("the conversation", () -> row(list, R.id.message_fragment_item_nameTv, "陌生人") != null);
		row(list, R.id.message_fragment_item_nameTv, "陌生人").performClick();
		ChatFragment chat = waitTop(main, ChatFragment.class);
		View menuButton = chat.getView().findViewById(R.id.fragment_top_rightBtn);
		// The menu button only appears once the chat knows the relation.
		waitFor("the relation", () -> menuButton.getVisibility() == View.VISIBLE);

		menuButton.performClick();
		TextView add = ShadowDialog.getLatestDialog().findViewById(R.id.chat_fragment_relation_friend);
		// With relation 0 the add-as-friend entry is shown.
		assertEquals(View.VISIBLE, add.getVisibility());
		add.performClick();
		waitFor("the application sent", () -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(3, rel(me, stranger));
	}

	@Test
	public void applyFromTheHelpLists() throws Exception {
		String mobile = newMobile();
		JSONObject me = register(mobile, "我", 23.1, 113.3);
		JSONObject helper = register(newMobile(), "热心人", 23.1, 113.3);
		JSONObject asker = register(newMobile(), "求助者", 23.1, 113.3);
		call("/responses/add", new JSONObject().put("idUser", helper.getInt("idUser")).put("idRequest",
				request(me)));
		call("/responses/add", new JSONObject().put("idUser", me.getInt("idUser")).put("idRequest",
				request(asker)));
		MainActivity main = loginAs(mobile);

		MinePublishHelpFragment mine = openSide(main, R.id.sidebar_fragment_appealTv, MinePublishHelpFragment.class);
		ListView list = mine.getView().findViewById(R.id.mine_publish_help_listView);
		waitFor("my request", () -> row(list, R.id.friend_apply_item_name, "热心人") != null);
		// The add button on the helper's row applies to the helper.
		row(list, R.id.friend_apply_item_name, "热心人").findViewById(R.id.mine_publish_help_item_add).performClick();
		waitFor("the application to the helper", () -> rel(me, helper) == 3);
		back(main);

		MineProvideHelpFragment help = openSide(main, R.id.sidebar_fragment_helpTv, MineProvideHelpFragment.class);
		ListView helped = help.getView().findViewById(R.id.mine_provide_help_listView);
		View add = null;
		// Waits for more than two child views, then takes the first child that has an add button.
		waitFor("my help", () -> helped.getChildCount() > 2);
		for (int i = 0; i < helped.getChildCount() && add == null; i++) {
			add = helped.getChildAt(i).findViewById(R.id.mine_provide_help_item_add);
		}
		assertNotNull(add);
		add.performClick();
		waitFor("the application to the asker", () -> rel(me, asker) == 3);
	}

	/** A request of user's, as PublishHelpFragment sends it; returns its id. */
	private int request(JSONObject user) throws Exception {
		// Posts a request with fixed voice, reward, address and position fields, and reads the new
		// id from result.idRequest.
		return call("/requests/add", new JSONObject().put("idUser", user.getInt("idUser")).put("voicePath", "v.amr")
				.put("voiceTime", 3).put("reward", "谢谢").put("beginAddress", "这里").put("endAddress", "那里")
				.put("endLat", 23.1).put("endLng", 113.3).put("distance", 10)).getJSONObject("result")
				.getInt("idRequest");
	}
}
