package com.bratatix.syhelper.ui.fragment.home;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.view.View;

import com.amap.api.services.core.HostGeocoder;
import com.bratatix.syhelper.SYTestCase;
import com.bratatix.syhelper.ui.base.BaseActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Helpers of the help-request tests: accounts and requests made on the server as other clients,
 * the voice players the app creates, and touches. Each test works at its own random place, far
 * from the others', as the server keeps the requests of every test.
 */
public abstract class HelpTestCase extends SYTestCase {

	/** The players the app has created, in order. */
	protected final List<MediaPlayer> players = new ArrayList<>();
	/** This test's place. */
	protected double lat;
	protected double lng;

	@Before
	public void spot() {
		lat = -50 + Math.random() * 100;
		lng = -170 + Math.random() * 340;
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	/** A new account the metres north of this test's place: its profile. */
	protected JSONObject account(String nick, double north) throws Exception {
		return register(newMobile(), nick, lat + north / 111195, lng);
	}

	/** The URL of a file in the server's store. */
	protected String fileUrl(String key) {
		return server().baseUrl() + "/files/" + key;
	}

	/** Publishes a request of the account at its place, as PublishHelpFragment does: the request. */
	protected JSONObject publish(JSONObject user, String reward) throws Exception {
		String key = "v" + System.nanoTime() + ".amr";
		HttpURLConnection c = (HttpURLConnection) new URL(fileUrl(key)).openConnection();
		c.setRequestMethod("PUT");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(new byte[] { 35, 33, 65, 77, 82, 10 });
		}
		c.getInputStream().close();
		JSONObject body = new JSONObject().put("idUser", user.getInt("idUser")).put("voicePath", key)
				.put("voiceTime", 3).put("reward", reward).put("endAddress", "门口")
				.put("endLat", user.getString("lat")).put("endLng", user.getString("lng"));
		return call("/requests/add", body).getJSONObject("result");
	}

	/** Lets the host play the voice at this URL (3 s long). */
	protected static void playable(String url) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	/** Waits for the app to play the URL. */
	protected void waitPlaying(String url) {
		waitFor("playing " + url, () -> {
			for (MediaPlayer p : players) {
				if (p.isPlaying() && DataSource.toDataSource(url).equals(shadowOf(p).getDataSource())) {
					return true;
				}
			}
			return false;
		});
	}

	/**
	 * The host's part of locating: permissions granted, the network provider on, and the geocoder
	 * answering these addresses (for any point or name).
	 */
	protected static void host(Address... addresses) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(HostGeocoder.get(app)).setFromLocation(Arrays.asList(addresses));
	}

	/** A place the geocoder knows, metres north of this test's place. */
	protected Address address(String name, String line, double north) {
		Address a = new Address(Locale.CHINA);
		a.setFeatureName(name);
		a.setAddressLine(0, line);
		a.setLocality("广州市");
		a.setLatitude(lat + north / 111195);
		a.setLongitude(lng);
		return a;
	}

	/** The network provider reports a fix metres north of this test's place. */
	protected void fix(double north) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat + north / 111195);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(l);
	}

	/** The host's task list shows the activity on top, as it is when the app is in front. */
	protected static void front(Activity activity) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = activity.getComponentName();
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
	}

	/** Runs the main looper for the real time, letting the app's requests come back. */
	protected static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		waitFor("time to pass", () -> System.currentTimeMillis() > end);
	}

	/** The visible view with this id in the page on top. */
	protected static View view(BaseActivity activity, int id) {
		return top(activity).getView().findViewById(id);
	}
}
