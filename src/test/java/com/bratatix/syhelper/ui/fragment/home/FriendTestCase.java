package com.bratatix.syhelper.ui.fragment.home;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratatix.syhelper.R;
import com.bratatix.syhelper.SYTestCase;
import com.bratatix.syhelper.ui.MainActivity;
import com.bratatix.syhelper.ui.base.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Helpers of the friend and album tests: accounts that are friends, and pages opened as a user
 * opens them.
 */
public abstract class FriendTestCase extends SYTestCase {

	/** other applies to me as another client, and I accept: they are friends. */
	protected void befriend(JSONObject me, JSONObject other) throws Exception {
		apply(other, me);
		call("/friends/accept", new JSONObject().put("idUser", me.getInt("idUser"))
				.put("idUserFriend", other.getInt("idUser")).put("status", 1));
	}

	/** from applies to be to's friend, as another client. */
	protected void apply(JSONObject from, JSONObject to) throws Exception {
		call("/friends/add", new JSONObject().put("idUser", from.getInt("idUser"))
				.put("idUserFriend", to.getInt("idUser")).put("status", 2));
	}

	/** The relation code of a to b on the server (0 none, 1 friends, 2 b applied, 3 a applied). */
	protected int rel(JSONObject a, JSONObject b) throws Exception {
		return call("/friends/friendRel", new JSONObject().put("idUser", a.getInt("idUser"))
				.put("idUserFriend", b.getInt("idUser"))).getInt("result");
	}

	/** Puts an image of the colour in the file store and adds it to user's album; returns its key. */
	protected String addPicture(JSONObject user, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		String key = "pic" + System.nanoTime() + ".jpg";
		HttpURLConnection c = (HttpURLConnection) new URL(server().baseUrl() + "/files/" + key).openConnection();
		c.setRequestMethod("PUT");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(jpeg.toByteArray());
		}
		c.getInputStream().close();
		call("/pictures/add", new JSONObject().put("idUser", user.getInt("idUser")).put("path", key));
		return key;
	}

	/** Taps the back arrow of the page on top. */
	protected static void back(BaseActivity activity) {
		top(activity).getView().findViewById(R.id.fragment_top_returnIV).performClick();
		idle(600);
	}

	/** Opens the side menu from home, taps the entry and waits for its page. */
	protected <T> T openSide(MainActivity main, int entry, Class<T> page) {
		main.findViewById(R.id.home_fragment_personalInfoIv).performClick();
		idle(500);
		main.findViewById(entry).performClick();
		return waitTop(main, page);
	}

	/** Waits until a page of the class is on top and its enter animation has ended. */
	@SuppressWarnings("unchecked")
	protected <T> T waitTop(BaseActivity activity, Class<T> page) {
		waitFor(page.getSimpleName(), () -> page.isInstance(top(activity)));
		idle(600);
		return (T) top(activity);
	}

	/** The row of the list whose text view textId shows text, null when none shows it. */
	protected static View row(ViewGroup list, int textId, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView tv = list.getChildAt(i).findViewById(textId);
			if (tv != null && text.equals(tv.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}
}
