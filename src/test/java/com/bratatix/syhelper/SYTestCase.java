package com.bratatix.syhelper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.location.LocationManagerProxy;
import com.amap.api.services.core.HostGeocoder;
import com.bratatix.stubserver.StubServer;
import com.bratatix.stubserver.TestServer;
import com.bratatix.syhelper.controller.Command;
import com.bratatix.syhelper.controller.MessageManager;
import com.bratatix.syhelper.controller.SYApplication;
import com.bratatix.syhelper.database.dao.DatabaseHelper;
import com.bratatix.syhelper.ui.MainActivity;
import com.bratatix.syhelper.ui.StartActivity;
import com.bratatix.syhelper.ui.base.BaseActivity;
import com.bratatix.syhelper.ui.base.BaseFragment;
import com.bratatix.syhelper.ui.fragment.home.SidebarOperation;
import com.bratatix.syhelper.utils.ConfigureUtils;
import com.bratatix.syhelper.utils.LocationUtil;
import com.bratatix.syhelper.utils.RemindUtils;
import com.yuntongxun.ecsdk.ECDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the app's tests: the app runs under Robolectric against the stub server (one per test
 * JVM). Helpers wait for work that crosses threads, call the server directly to set up other
 * accounts, and start the app as a user does.
 */
@RunWith(SYTestRunner.class)
public abstract class SYTestCase {

	protected static final String PASSWORD = "secret1";
	private static int nextMobile = (int) (System.nanoTime() % 1000000);

	protected StubServer server() {
		return TestServer.get();
	}

	@Before
	public void resetApp() throws Exception {
		// Robolectric keeps static state across the tests of a sandbox: drop what the app caches.
		ECDevice.unInitial();
		DatabaseHelper helper = (DatabaseHelper) field(DatabaseHelper.class, "_instance");
		if (helper != null) {
			helper.close();
		}
		set(DatabaseHelper.class, "_instance", null);
		set(MessageManager.class, "mMessageManager", null);
		set(ConfigureUtils.class, "mContext", null);
		set(ConfigureUtils.class, "configureUtils", null);
		set(ConfigureUtils.class, "sharedPreferences", null);
		set(LocationUtil.class, "baseActivity", null);
		set(LocationUtil.class, "locationUtil", null);
		set(LocationManagerProxy.class, "instance", null);
		set(HostGeocoder.class, "owner", null);
		set(HostGeocoder.class, "geocoder", null);
		SYApplication.userProfile = null;
		SYApplication.ecMessage = null;
		SYApplication.lat = 0.0;
		SYApplication.lng = 0.0;
		RemindUtils._syMessageFragment = null;
		RemindUtils.mHomeFragment = null;
		RemindUtils._messageFragment = null;
		RemindUtils._main_fragment_numIv = null;
		SidebarOperation.mHomeFragment = null;
		MainActivity.sidebarOperation = null;
	}

	@After
	public void logoutIm() {
		ECDevice.unInitial();
	}

	/** A field of the object (or a static one of the class), read by reflection. */
	protected static Object field(Object o, String name) throws Exception {
		Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static void set(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs the main looper (and its clock) for a little while, giving other threads time too. */
	protected static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds of real time. */
	protected static void waitFor(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			idle(50);
			try {
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
				Thread.sleep(20);
			} catch (Exception e) {
				// not yet
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Calls the stub server directly (POST with a JSON body, or GET without one), as another client. */
	protected JSONObject call(String path, JSONObject body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(SYApplication.getUrl(path)).openConnection();
		if (body != null) {
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** A fresh mobile number for a new account. */
	protected static synchronized String newMobile() {
		return "139" + String.format("%08d", nextMobile++ % 100000000);
	}

	/** Registers an account on the server, as RegisterProfileFragment does; returns its profile. */
	protected JSONObject register(String mobile, String nick, double lat, double lng) throws Exception {
		JSONObject body = new JSONObject().put("mobile", mobile).put("password", PASSWORD).put("nick", nick)
				.put("gender", "M").put("portrait", "").put("deviceToken", "t").put("schoolIdSchool", 1)
				.put("schoolIdDepart", 1).put("inSchoolYear", 2014).put("lat", lat).put("lng", lng);
		call("/users/add", body);
		return call("/users/login", new JSONObject().put("account", mobile).put("password", PASSWORD)
				.put("deviceToken", "t")).getJSONObject("result");
	}

	/** Starts the app from its launcher activity, the guide already seen, and waits for /apps. */
	protected StartActivity startApp() {
		ConfigureUtils.getInstance(RuntimeEnvironment.getApplication()).setVersion("1.0");
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		waitFor("the app parameters", () -> SYApplication.appParams != null);
		return start;
	}

	/** Starts the app with a saved account: it logs in by itself and opens MainActivity. */
	protected MainActivity loginAs(String mobile) {
		ConfigureUtils.putString(RuntimeEnvironment.getApplication(), "account", mobile);
		ConfigureUtils.putString(RuntimeEnvironment.getApplication(), "password", PASSWORD);
		StartActivity start = startApp();
		return openMain(start);
	}

	/** Opens the MainActivity that the activity started, as the system would. */
	protected MainActivity openMain(BaseActivity from) {
		final Intent[] next = new Intent[1];
		waitFor("MainActivity to be started", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
				&& MainActivity.class.getName().equals(next[0].getComponent().getClassName()));
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
		idle(500);
		return main.get();
	}

	/**
	 * Plays the camera's (101), the gallery's (201) or the crop screen's (301) part for the activity
	 * the app started last: writes a made image where the intent asks for it (the gallery answers
	 * its file's Uri) and returns RESULT_OK.
	 */
	protected static void answerImage(BaseActivity activity, int color) throws Exception {
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		Uri output = started.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Intent data = null;
		if (output == null) {
			output = Uri.fromFile(File.createTempFile("picked", ".jpg", activity.getCacheDir()));
			data = new Intent().setData(output);
		}
		try (OutputStream out = new FileOutputStream(output.getPath())) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, data);
		idle(100);
	}

	/** A change a test makes to an answer before the app hears it. */
	protected interface AnswerChange {
		void change(Command answer) throws Exception;
	}

	/** From now on each answer to the activity's requests goes through the change first, on the main thread. */
	protected static void changeAnswers(BaseActivity activity, AnswerChange change) {
		final Handler app = activity._syFragmentManager._handler;
		activity._syFragmentManager._handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void dispatchMessage(Message msg) {
				try {
					if (msg.obj instanceof Command) {
						change.change((Command) msg.obj);
					}
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				app.dispatchMessage(msg);
			}
		};
	}

	/** Sends a touch event to the view, as a finger would. */
	protected static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** The page on top of the activity's back stack. */
	protected static BaseFragment top(BaseActivity activity) {
		FragmentManager fm = activity.getSupportFragmentManager();
		int n = fm.getBackStackEntryCount();
		return n == 0 ? null : (BaseFragment) fm.findFragmentByTag(fm.getBackStackEntryAt(n - 1).getName());
	}
}
