/*
 * Registers a user whose portrait is a solid-blue image put on the test server by upload, logs in
 * as them and opens the MainActivity sidebar drawer. It checks the header's nick, gender icon,
 * account code and avatar colour. It then taps each sidebar entry in turn from the home page,
 * expecting the matching page on top and the drawer closed, and pops back to home between entries.
 * Last it clears SYApplication.userProfile and checks that the album entry then pushes no page.
 */
package com.bratatix.syhelper.ui.fragment.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.ui.MainActivity;
import com.bratatix.syhelper.ui.base.BaseFragment;
import com.bratatix.syhelper.ui.fragment.personal.AccountTestCase;
import com.bratatix.syhelper.ui.fragment.personal.MineProfileFragment;
import com.bratatix.syhelper.ui.fragment.setting.SettingFragment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;

import org.json.JSONObject;
import org.junit.Test;

public class SidebarTest extends AccountTestCase {

	@Test
	public void headerShowsTheUserAndEachEntryOpensItsPage() throws Exception {
		String mobile = newMobile();
		// The key returned by upload is stored as the new user's portrait, so the avatar checked
		// below should show this blue square.
		String portrait = upload(Color.BLUE);
		call("/users/add", new JSONObject().put("mobile", mobile).put("password", PASSWORD).put("nick", "小红")
				.put("gender", "F").put("portrait", portrait).put("lat", 23.1).put("lng", 113.3));
		MainActivity main = loginAs(mobile);
		// Opening without animation, then idling the looper for 100 ms, lets the drawer reach its
		// open state before the state is read.
		main.mDrawer.openMenu(false);
		idle(100);
		assertEquals(MenuDrawer.STATE_OPEN, main.mDrawer.getDrawerState());

		TextView name = main.findViewById(R.id.sidebar_fragment_nameTv);
		assertEquals("小红", name.getText().toString());
		// Index 2 of getCompoundDrawables is the right-hand drawable; its shadow tells which
		// resource it was made from, here the female icon matching gender F.
		assertEquals(R.drawable.sex_female_check, shadowOf(name.getCompoundDrawables()[2]).getCreatedFromResId());
		assertEquals("账号：" + SYApplication.userProfile.code,
				((TextView) main.findViewById(R.id.sidebar_fragment_accountTv)).getText().toString());
		ImageView head = main.findViewById(R.id.sidebar_fragment_headIv);
		// The avatar loads asynchronously, so the test polls until the ImageView holds a bitmap
		// whose pixel (5,5) is blue; any pixel of the uniform 64x64 square would do.
		waitFor("the avatar", () -> {
			Drawable d = head.getDrawable();
			return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getPixel(5, 5) == Color.BLUE;
		});

		// My help comes last: going back from it is MineTest.myHelp's case (its list's reload must not reopen the page).
		int[] entries = { R.id.sidebar_fragment_profile, R.id.sidebar_fragment_appealTv, R.id.sidebar_fragment_friendTv,
				R.id.sidebar_fragment_albumTv, R.id.sidebar_fragment_settingTv, R.id.sidebar_fragment_helpTv };
		// Each entries[i] must open pages.get(i), so the two lists are matched by index and must
		// keep the same length.
		List<Class<? extends BaseFragment>> pages = Arrays.asList(MineProfileFragment.class, MinePublishHelpFragment.class,
				FriendFragment.class, GalleryFragment.class, SettingFragment.class, MineProvideHelpFragment.class);
		for (int i = 0; i < entries.length; i++) {
			// From the second pass on, the page opened last is popped so page() can wait for
			// HomeFragment before the drawer is reopened.
			if (i > 0) {
				main._syFragmentManager.popBack();
			}
			page(main, HomeFragment.class);
			main.mDrawer.openMenu(false);
			main.findViewById(entries[i]).performClick();
			page(main, pages.get(i));
			// settle runs the looper for half a second so the new page's first requests are
			// answered before the drawer state is checked.
			settle();
			assertEquals(MenuDrawer.STATE_CLOSED, main.mDrawer.getDrawerState());
		}

		// No profile loaded: the header keeps its look and the album has no owner to open for.
		main._syFragmentManager.popBack();
		page(main, HomeFragment.class);
		SYApplication.userProfile = null;
		main.mDrawer.openMenu(false);
		main.findViewById(R.id.sidebar_fragment_albumTv).performClick();
		settle();
		// Home still on top shows the album tap pushed nothing, while the drawer is still expected
		// to close.
		assertEquals(HomeFragment.class, top(main).getClass());
		assertEquals(MenuDrawer.STATE_CLOSED, main.mDrawer.getDrawerState());
	}

	/** Puts a made image into the server's file store; returns its key. */
	private String upload(int color) throws Exception {
		// A single-colour bitmap encoded as PNG, a lossless format, so the exact colour comes back
		// when the image is decoded.
		Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
		// nanoTime gives each call its own key, so uploads in one run do not replace each other's
		// files.
		String key = "avatar" + System.nanoTime();
		HttpURLConnection c = (HttpURLConnection) new URL(server().baseUrl() + "/files/" + key).openConnection();
		c.setRequestMethod("PUT");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(bytes.toByteArray());
		}
		// A failed upload stops the test here, rather than later as an avatar that never turns
		// blue.
		assertEquals(200, c.getResponseCode());
		return key;
	}
}
