package com.bratatix.syhelper;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.bratatix.syhelper.controller.MessageManager;
import com.bratatix.syhelper.database.bean.SYMessage;
import com.bratatix.syhelper.ui.MainActivity;
import com.bratatix.syhelper.ui.StartActivity;
import com.bratatix.syhelper.ui.fragment.home.FriendProfileFragment;
import com.bratatix.syhelper.ui.fragment.message.ChatFragment;
import com.bratatix.syhelper.utils.ConfigureUtils;

import com.yuntongxun.ecsdk.ECDevice;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Base of the chat, conversation, reminder and call tests: the app's account and a friend who is
 * another client of the relay (RelayPeer).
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
		peer.nextMessage(); // the server's friend-application notice
	}

	@After
	public void closePeer() throws Exception {
		if (peer != null) {
			peer.close();
		}
	}

	/**
	 * Starts the app with the saved account, as loginAs, and answers MainActivity's controller, so
	 * a test can pause and resume it as another activity comes in front of it and goes.
	 */
	protected ActivityController<MainActivity> loginMain(String mobile) {
		ConfigureUtils.putString(RuntimeEnvironment.getApplication(), "account", mobile);
		ConfigureUtils.putString(RuntimeEnvironment.getApplication(), "password", PASSWORD);
		StartActivity start = startApp();
		final Intent[] next = new Intent[1];
		waitFor("MainActivity to be started", () -> (next[0] = shadowOf(start).getNextStartedActivity()) != null);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
		idle(500);
		return main;
	}

	/** Makes the activity the top of the running task, as ActivityManager.getRunningTasks tells. */
	protected static void inFront(Class<?> activity) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), activity);
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
	}

	/** Opens the friend's profile and taps its chat button. */
	protected ChatFragment openChat(MainActivity main) throws Exception {
		waitForIm();
		main._syFragmentManager.showContent(FriendProfileFragment.class.getName(), peer.profile.getInt("idUser"));
		waitFor("the friend's profile", () -> top(main) instanceof FriendProfileFragment
				&& top(main).getView().findViewById(R.id.friend_profile_talking).getVisibility() == View.VISIBLE);
		top(main).getView().findViewById(R.id.friend_profile_talking).performClick();
		waitFor("the chat", () -> top(main) instanceof ChatFragment);
		waitFor("the chat to listen", () -> peer.openId().equals(field(MessageManager.getInstance(main), "mTo")));
		idle(500);
		return (ChatFragment) top(main);
	}

	/** Waits until the app's account is logged in to the relay. */
	protected static void waitForIm() {
		waitFor("the IM login", () -> {
			Field session = ECDevice.class.getDeclaredField("session");
			session.setAccessible(true);
			return session.get(null) != null;
		});
	}

	/** Sends a touch event of the action at (x, y) to the view, as a finger would. */
	protected static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * Plays the microphone for a recording in progress: writes an AMR-NB file of the seconds where
	 * the recorder was told to write (header and 50 frames of 32 bytes a second) and lets the
	 * media player read it as that long. Answers the bytes.
	 */
	protected static byte[] speak(Object audioUtils, int seconds) throws Exception {
		String path = shadowOf((android.media.MediaRecorder) field(audioUtils, "mRecorder")).getOutputPath();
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

	/** Lets the host's media player play the data source (a path or URL) for the seconds. */
	protected static void playable(String source, int seconds) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
	}

	/** A private field's value. */
	protected static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The messages the chat (or any SYListView page) shows, in order. */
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
