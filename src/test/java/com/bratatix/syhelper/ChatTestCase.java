package com.bratatix.syhelper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bratatix.syhelper.controller.MessageManager;
import com.bratatix.syhelper.database.bean.SYMessage;
import com.bratatix.syhelper.database.dao.MessageDao;
import com.bratatix.syhelper.ui.MainActivity;
import com.bratatix.syhelper.ui.fragment.home.FriendProfileFragment;
import com.bratatix.syhelper.ui.fragment.message.ChatFragment;
import com.yuntongxun.ecsdk.ECDevice;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Base of the chat, conversation, reminder and call tests: the app's account (me) and a friend
 * (peer) who is another client of the relay; and the host's parts these jobs use.
 */
public abstract class ChatTestCase extends SYTestCase {

	protected JSONObject me;
	protected RelayPeer peer;

	/** Registers the app's account and a friend of it, and logs the friend in to the relay. */
	protected void twoFriends() throws Exception {
		me = register(newMobile(), "小明", 23.1, 113.3);
		JSONObject other = register(newMobile(), "小红", 23.1, 113.3);
		call("/friends/add", new JSONObject().put("idUser", me.getInt("idUser")).put("idUserFriend", other.getInt("idUser")));
		call("/friends/accept", new JSONObject().put("idUser", other.getInt("idUser")).put("idUserFriend", me.getInt("idUser")).put("status", 1));
		peer = new RelayPeer(other);
		peer.nextMessage(); // the server's notice of the friend application
	}

	/** Registers the app's account and another at a place of their own. */
	protected void twoNeighbours() throws Exception {
		double lat = 30 + Math.random(), lng = 104 + Math.random();
		me = register(newMobile(), "小明", lat, lng);
		peer = new RelayPeer(register(newMobile(), "小红", lat, lng));
	}

	/** The peer asks for help where it is. */
	protected void askForHelp() throws Exception {
		call("/requests/add", new JSONObject().put("idUser", peer.profile.getInt("idUser")).put("voicePath", "v.amr")
				.put("voiceTime", 3).put("endLat", peer.profile.getDouble("lat")).put("endLng", peer.profile.getDouble("lng")));
	}

	/** Starts the app with the account and waits for its IM login. */
	protected MainActivity login() throws Exception {
		MainActivity main = loginAs(me.getString("mobile"));
		waitForIm();
		return main;
	}

	@After
	public void closePeer() throws Exception {
		if (peer != null) {
			peer.close();
		}
	}

	/** Makes the activity the top of the running task, as ActivityManager.getRunningTasks tells. */
	protected static void inFront(Class<?> activity) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), activity);
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
	}

	/** Waits for the app's IM login, opens the friend's profile and taps its chat button. */
	protected ChatFragment openChat(MainActivity main) throws Exception {
		chatButton(main).performClick();
		waitFor("the chat to listen", () -> top(main) instanceof ChatFragment
				&& peer.openId().equals(field(MessageManager.getInstance(main), "mTo")));
		idle(500);
		return (ChatFragment) top(main);
	}

	/** Waits for the app's IM login, opens the friend's profile and gives its chat button. */
	protected View chatButton(MainActivity main) throws Exception {
		waitForIm();
		main._syFragmentManager.showContent(FriendProfileFragment.class.getName(), peer.profile.getInt("idUser"));
		waitFor("the friend's profile", () -> top(main) instanceof FriendProfileFragment
				&& top(main).getView().findViewById(R.id.friend_profile_talking).getVisibility() == View.VISIBLE);
		return top(main).getView().findViewById(R.id.friend_profile_talking);
	}

	/** Waits until the app's account is logged in to the relay. */
	protected static void waitForIm() {
		waitFor("the IM login", () -> field(ECDevice.class, "session") != null);
	}

	/**
	 * The microphone of a recording in progress: writes an AMR-NB file of the seconds (header and
	 * 50 frames of 32 bytes a second) where the recorder was told to write, playable as that long.
	 */
	protected static byte[] speak(Object audioUtils, int seconds) throws Exception {
		String path = shadowOf((MediaRecorder) field(audioUtils, "mRecorder")).getOutputPath();
		byte[] bytes = new byte[6 + seconds * 50 * 32];
		System.arraycopy("#!AMR\n".getBytes("US-ASCII"), 0, bytes, 0, 6);
		for (int i = 6; i < bytes.length; i += 32) {
			bytes[i] = 0x3c;
			bytes[i + 1] = (byte) i;
		}
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(bytes);
		}
		playable(path, seconds);
		return bytes;
	}

	/** Lets the host's media player play the path or URL for the seconds. */
	protected static void playable(String source, int seconds) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
	}

	protected static byte[] jpeg() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** The text of the TextView with the id in the view or activity. */
	protected static String text(Object in, int id) {
		return ((TextView) (in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id))).getText().toString();
	}

	/** The latest message stored between the app's account and the peer. */
	protected SYMessage latest() throws Exception {
		return new MessageDao(RuntimeEnvironment.getApplication()).queryLatestMessage(me.getString("openId"), peer.openId());
	}

	/** The messages an SYListView page shows, in order. */
	protected static List<SYMessage> rows(ListView list) {
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		List<SYMessage> rows = new ArrayList<SYMessage>();
		for (int i = adapter.getHeadersCount(); i < adapter.getCount() - adapter.getFootersCount(); i++) {
			rows.add((SYMessage) adapter.getItem(i));
		}
		return rows;
	}

	/** The last row the chat shows. */
	protected static SYMessage last(ChatFragment chat) {
		List<SYMessage> rows = rows((ListView) chat.getView().findViewById(R.id.chat_fragment_sylistview));
		return rows.isEmpty() ? null : rows.get(rows.size() - 1);
	}
}
