package com.bratatix.syhelper.ui.fragment.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.ui.MainActivity;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;

public class HomeTest extends HelpTestCase {

	/** The card the pager shows. */
	private static View card(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (Integer.valueOf(pager.getCurrentItem()).equals(pager.getChildAt(i).getTag())) {
				return pager.getChildAt(i);
			}
		}
		return null;
	}

	private static String text(View card, int id) {
		return ((TextView) card.findViewById(id)).getText().toString();
	}

	@Test
	public void homeShowsNearbyRequestsOneAtATime() throws Exception {
		JSONObject a = account("阿甲", 100);
		JSONObject older = publish(a, "请你喝奶茶");
		JSONObject newer = publish(a, "");
		JSONObject b = account("阿乙", 0);
		MainActivity main = loginAs(b.getString("mobile"));
		waitFor("home", () -> top(main) instanceof HomeFragment);
		ViewPager pager = (ViewPager) view(main, R.id.home_fragment_viewPager);
		waitFor("cards", () -> pager.getAdapter().getCount() == 2);
		idle(500);
		View card = card(pager);
		assertEquals("阿甲", text(card, R.id.home_fragment_content_nameTv));
		assertEquals(View.GONE, card.findViewById(R.id.home_fragment_content_reward).getVisibility());

		String url = fileUrl(newer.getString("voicePath"));
		playable(url);
		ImageView cartoon = card.findViewById(R.id.home_fragment_contoonIv);
		cartoon.performClick();
		waitPlaying(url);
		assertEquals(2, ((AnimationDrawable) cartoon.getBackground()).getNumberOfFrames());

		view(main, R.id.home_fragment_skinBtn).performClick();
		idle(1000);
		assertEquals(1, pager.getCurrentItem());
		assertEquals("答谢: 请你喝奶茶", text(card(pager), R.id.home_fragment_content_reward));
		View empty = view(main, R.id.home_fragment_noContentLayout);
		assertEquals(View.GONE, empty.getVisibility());
		view(main, R.id.home_fragment_skinBtn).performClick();
		waitFor("the empty state", () -> empty.getVisibility() == View.VISIBLE);
		assertFalse(view(main, R.id.home_fragment_helpBtn).isEnabled());

		// dots
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = main.getComponentName();
		shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		call("/friends/add", new JSONObject().put("idUser", a.getInt("idUser")).put("idUserFriend", b.getInt("idUser")));
		View friendDot = view(main, R.id.home_fragment_friend_apply);
		waitFor("the friend dot", () -> friendDot.getVisibility() == View.VISIBLE);
		server().relay.pushText(a.getString("openId"), b.getString("openId"), "你好",
				new JSONObject().put("nick", "阿甲").put("idUser", a.getInt("idUser")).toString());
		View msgDot = view(main, R.id.home_fragment_message_coming);
		waitFor("the message dot", () -> msgDot.getVisibility() == View.VISIBLE);
	}
}
