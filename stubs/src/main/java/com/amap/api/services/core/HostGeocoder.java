// Not part of AMap's SDKs: the AMap stand-ins' link to the host's android.location.Geocoder, which
// answers their reverse geocoding, place searches and the city of a location fix, and the worker
// thread that these blocking look-ups run on.
package com.amap.api.services.core;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * One Geocoder per application, used by the AMap stand-ins (under Robolectric a test sets its
 * answers through the shadow of get(context)), and AMap's result codes: 0 success, 24 invalid
 * parameter, 27 network (the geocoder failed or is absent), 33 other errors.
 */
public final class HostGeocoder {

	public static final int CODE_OK = 0;
	public static final int CODE_INVALID_PARAMETER = 24;
	public static final int CODE_NETWORK = 27;
	public static final int CODE_UNKNOWN = 33;

	/** How long a look-up may take before it counts as a network failure. */
	private static final long TIMEOUT_S = 30;

	private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "amap-geocoder");
		t.setDaemon(true);
		return t;
	});

	private static Context owner;
	private static Geocoder geocoder;

	private HostGeocoder() {
	}

	/** A job run on the worker thread, its outcome handed to the main thread. */
	public interface Task {
		/** On the worker thread; an exception fails the task with its code. */
		void work() throws Exception;

		/** On the main thread, with CODE_OK or the error code. */
		void done(int code);
	}

	/** Runs the task's work on the worker thread, then its done() on the main thread. */
	public static void run(final Task task) {
		WORKER.execute(() -> {
			int code = CODE_OK;
			try {
				task.work();
			} catch (IOException e) {
				code = CODE_NETWORK;
			} catch (IllegalArgumentException e) {
				code = CODE_INVALID_PARAMETER;
			} catch (Exception e) {
				code = CODE_UNKNOWN;
			}
			final int result = code;
			new Handler(Looper.getMainLooper()).post(() -> task.done(result));
		});
	}

	/** The application's Geocoder, made anew when the application changes. */
	public static synchronized Geocoder get(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (geocoder == null || owner != app) {
			owner = app;
			geocoder = new Geocoder(app);
		}
		return geocoder;
	}

	/** Addresses at and near the point, nearest first. */
	public static List<Address> fromLocation(Context context, double lat, double lng, int max) throws IOException {
		Geocoder g = present(context);
		if (Build.VERSION.SDK_INT < 33) {
			return g.getFromLocation(lat, lng, max);
		}
		Answer answer = new Answer();
		g.getFromLocation(lat, lng, max, answer);
		return answer.await();
	}

	/** Addresses of places matching the name. */
	public static List<Address> fromName(Context context, String name, int max) throws IOException {
		Geocoder g = present(context);
		if (Build.VERSION.SDK_INT < 33) {
			return g.getFromLocationName(name, max);
		}
		Answer answer = new Answer();
		g.getFromLocationName(name, max, answer);
		return answer.await();
	}

	private static Geocoder present(Context context) throws IOException {
		if (!Geocoder.isPresent()) {
			throw new IOException("no geocoder on this host");
		}
		return get(context);
	}

	/**
	 * The address as one line: its address lines, or else its parts from province down to the
	 * street number, e.g. "广东省广州市天河区天河路208号".
	 */
	public static String formatAddress(Address address) {
		StringBuilder sb = new StringBuilder();
		if (address.getMaxAddressLineIndex() >= 0) {
			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
				if (address.getAddressLine(i) != null) {
					sb.append(sb.length() > 0 ? " " : "").append(address.getAddressLine(i));
				}
			}
			return sb.toString();
		}
		String last = null;
		for (String part : new String[] { address.getAdminArea(), address.getLocality(), address.getSubLocality(),
				address.getThoroughfare(), address.getSubThoroughfare() }) {
			if (part != null && !part.equals(last)) {
				sb.append(part);
				last = part;
			}
		}
		return sb.toString();
	}

	/** Waits for a Geocoder's answer given to a listener (API 33 and later). */
	private static final class Answer implements Geocoder.GeocodeListener {
		private final CountDownLatch latch = new CountDownLatch(1);
		private volatile List<Address> addresses;
		private volatile String error;

		@Override
		public void onGeocode(List<Address> list) {
			addresses = new ArrayList<>(list);
			latch.countDown();
		}

		@Override
		public void onError(String message) {
			error = message != null ? message : "geocoder failed";
			latch.countDown();
		}

		List<Address> await() throws IOException {
			try {
				if (!latch.await(TIMEOUT_S, TimeUnit.SECONDS)) {
					throw new IOException("geocoder timed out");
				}
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			if (error != null) {
				throw new IOException(error);
			}
			return addresses;
		}
	}
}
