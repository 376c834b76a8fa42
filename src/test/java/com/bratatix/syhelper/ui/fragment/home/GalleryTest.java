/*
 * Tests the album page, for the logged-in user and for another user, and the full-size viewer
 * opened from it. The own album adds photos through the take and pick entries of a popup menu.
 * Robolectric shadows answer the started camera or gallery activity, and the server's picture list
 * is read back with pictures to confirm uploads and deletes. For another user's album the tests
 * check there is no delete and the viewer's title shows the position out of the count. menu and
 * shownImage are small helpers that find the popup entry and the loaded image in the pager.
 */
package com.bratatix.syhelper.ui.fragment.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.ui.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class GalleryTest extends FriendTestCase {

	@Test
	public void myAlbumAddsFromCameraAndGalleryOpensAndDeletes() throws Exception {
		String mobile = newMobile();
		JSONObject me = register(mobile, "我", 23.1, 113.3);
		MainActivity main = loginAs(mobile);
		GalleryFragment album = openSide(main, R.id.sidebar_fragment_albumTv, GalleryFragment.class);
		View noData = album.getView().findViewById(R.id.noData);
		GridView grid = album.getView().findViewById(R.id.gallery_photos);
		waitFor("the empty album", () -> noData.getVisibility() == View.VISIBLE);

		// The camera given up: nothing is uploaded.
		noData.performClick();
		menu(R.id.take);
		// The activity the take entry started for a result, answered here as cancelled.
		Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(camera, Activity.RESULT_CANCELED, null);
		idle(500);
		assertEquals(0, pictures(me).length());
		assertEquals(View.VISIBLE, noData.getVisibility());

		// The upload fails (no connection): the spinner goes and the error shows.
		String server = System.getProperty("syhelper.server");
		// Nothing listens on port 1 here, so the upload cannot connect.
		System.setProperty("syhelper.server", "http://127.0.0.1:1");
		try {
			noData.performClick();
			menu(R.id.take);
			answerImage(main, Color.GREEN);
			waitFor("the upload error", () -> "上传图片出错".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			System.setProperty("syhelper.server", server);
		}
		// The upload's wait dialog is gone after the failure.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, pictures(me).length());

		noData.performClick();
		menu(R.id.take);
		answerImage(main, Color.RED);
		// One photo gives a count of 2, and cell 0 later opens the menu, so the grid holds one
		// cell besides the photos.
		waitFor("the photo taken", () -> grid.getVisibility() == View.VISIBLE && grid.getCount() == 2);

		grid.performItemClick(grid.getChildAt(0), 0, 0);
		menu(R.id.pick);
		answerImage(main, Color.BLUE);
		// The second photo makes 3 cells, and the server holds 2 pictures.
		waitFor("the photo picked", () -> grid.getCount() == 3);
		JSONArray mine = pictures(me);
		assertEquals(2, mine.length());

		// Open the first photo full size and delete it.
		idle(500);
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		ImageDetailFragment detail = waitTop(main, ImageDetailFragment.class);
		ViewPager pager = detail.getView().findViewById(R.id.pager);
		// The viewer opens at the tapped grid position, 1.
		assertEquals(1, pager.getCurrentItem());
		waitFor("the full photo", () -> shownImage(pager) != null);
		View delete = detail.getView().findViewById(R.id.fragment_top_rightIcon);
		// The delete icon is shown for one's own album.
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		// After the delete the album is back on top and the server holds one picture.
		waitFor("the photo deleted", () -> pictures(me).length() == 1 && top(main) == album);
		// 2 cells: the remaining photo plus the extra cell.
		assertEquals(2, grid.getCount());
	}

	@Test
	public void anotherUsersAlbumFromTheirProfileHasNoDelete() throws Exception {
		String mobile = newMobile();
		JSONObject me = register(mobile, "我", 23.1, 113.3);
		JSONObject friend = register(newMobile(), "摄影师", 23.1, 113.3);
		befriend(me, friend);
		for (int color : new int[] { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW }) {
			addPicture(friend, color);
		}
		MainActivity main = loginAs(mobile);
		FriendFragment friends = openSide(main, R.id.sidebar_fragment_friendTv, FriendFragment.class);
		ListView list = friends.getView().findViewById(R.id.country_lvcountry);
		waitFor("the friend", () -> row(list, R.id.sort_item_title, "摄影师") != null);
		list.performItemClick(row(list, R.id.sort_item_title, "摄影师"), 0, 0);
		FriendProfileFragment profile = waitTop(main, FriendProfileFragment.class);
		View photo = profile.getView().findViewById(R.id.friend_profile_imageview_2);
		waitFor("the photos", () -> photo.getTag() != null);

		photo.performClick();
		GalleryFragment album = waitTop(main, GalleryFragment.class);
		GridView grid = album.getView().findViewById(R.id.gallery_photos);
		// Four cells for four pictures, so another user's album has no extra cell.
		waitFor("their photos", () -> grid.getChildCount() == 4);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		ImageDetailFragment detail = waitTop(main, ImageDetailFragment.class);
		ViewPager pager = detail.getView().findViewById(R.id.pager);
		waitFor("the full photo", () -> shownImage(pager) != null);
		assertEquals(View.GONE, detail.getView().findViewById(R.id.fragment_top_rightIcon).getVisibility());
		// The title shows the position counted from 1 out of the number of pictures.
		assertEquals("相册(1/4)", ((TextView) detail.getView().findViewById(R.id.fragment_top_titleTV)).getText().toString());
	}

	@Test
	public void anAlbumOfOnePictureStaysShownAfterItsViewer() throws Exception {
		String mobile = newMobile();
		register(mobile, "我", 23.1, 113.3);
		JSONObject other = register(newMobile(), "一张", 23.1, 113.3);
		addPicture(other, Color.RED);
		MainActivity main = loginAs(mobile);
		Bundle bundle = new Bundle();
		// The album can be opened directly with a mode and a user id in a bundle.
		bundle.putString("mode", GalleryFragment.MODE_NORMAL);
		bundle.putInt("userId", other.getInt("idUser"));
		main._syFragmentManager.showContent(GalleryFragment.class.getName(), bundle);
		GridView grid = waitTop(main, GalleryFragment.class).getView().findViewById(R.id.gallery_photos);
		waitFor("the photo", () -> grid.getChildCount() == 1);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		waitTop(main, ImageDetailFragment.class);
		back(main);
		// After the viewer closes, the grid of a one-picture album is still visible.
		assertEquals(View.VISIBLE, grid.getVisibility());
	}

	/** The pictures of user on the server. */
	private JSONArray pictures(JSONObject user) throws Exception {
		// Page 1 with up to 100 rows, enough to see all of a test user's pictures.
		return call("/pictures/find", new JSONObject().put("idUser", user.getInt("idUser")).put("page", 1)
				.put("rows", 100)).getJSONArray("result");
	}

	/** Taps an entry of the take/pick menu that is showing. */
	private static void menu(int entry) {
		// Gives the popup time to show first, and the wait after the click lets it be handled.
		idle(100);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(entry)
				.performClick();
		idle(100);
	}

	/** The drawable of the pager's current page, once loaded. */
	private static Object shownImage(ViewPager pager) {
		// Returns the drawable of the first child page whose image is loaded, which can be a
		// neighbour the pager keeps besides the current page.
		for (int i = 0; i < pager.getChildCount(); i++) {
			ImageView image = pager.getChildAt(i).findViewById(R.id.imageView);
			if (image != null && image.getDrawable() != null) {
				return image.getDrawable();
			}
		}
		return null;
	}
}
