// Stand-in for AMap location SDK's com.amap.api.location.LocationManagerProxy: location requests.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.core.AMapLocException;
import com.amap.api.services.core.HostGeocoder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Location requests served by the host's LocationManager. AMap's "lbs" provider is the network
 * provider (plus GPS once setGpsEnable(true)), "gps" the GPS provider, any other name is passed
 * on as is. Each fix gets its city from the host's Geocoder on a worker thread and reaches the
 * listener on the main thread; a request that cannot be served reaches it as a failed fix.
 */
public class LocationManagerProxy {

	/** AMap's network-based provider. */
	private static final String LBS = "lbs";

	private static LocationManagerProxy instance;

	private final Context context;
	private final LocationManager manager;
	private final Map<AMapLocationListener, Request> requests = new HashMap<>();
	private boolean gpsEnabled;

	private LocationManagerProxy(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** The shared proxy, made anew after destroy(). */
	public static synchronized LocationManagerProxy getInstance(Context context) {
		if (instance == null) {
			instance = new LocationManagerProxy(context);
		}
		return instance;
	}

	/**
	 * Asks for fixes from the provider: one only if minTime is -1, otherwise repeating at most
	 * every minTime ms and minDistance metres, as the LocationManager throttles them. The last
	 * known fix, if any, comes first (and is the only one when minTime is -1). A new request of
	 * the same listener replaces its old one.
	 */
	public void requestLocationData(String provider, long minTime, float minDistance, AMapLocationListener listener) {
		Request old = requests.remove(listener);
		if (old != null) {
			old.cancel();
		}
		Request request = new Request(provider, minTime, minDistance, listener);
		requests.put(listener, request);
		request.start();
	}

	/** Whether "lbs" requests use GPS as well; applies to the current requests too. */
	public void setGpsEnable(boolean enable) {
		gpsEnabled = enable;
		for (Request request : requests.values()) {
			if (LBS.equals(request.provider) && !request.done) {
				if (enable) {
					request.subscribe(LocationManager.GPS_PROVIDER);
				} else {
					request.unsubscribe(LocationManager.GPS_PROVIDER);
				}
			}
		}
	}

	/** Stops all requests; getInstance then makes a new proxy. */
	public void destroy() {
		for (Request request : requests.values()) {
			request.cancel();
		}
		requests.clear();
		synchronized (LocationManagerProxy.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	/** One listener's request and its subscriptions to the LocationManager's providers. */
	private final class Request {
		final String provider;
		final long minTime;
		final float minDistance;
		final AMapLocationListener listener;
		final Map<String, LocationListener> feeds = new HashMap<>();
		/** A one-fix request that has had its fix. */
		boolean done;
		boolean cancelled;

		Request(String provider, long minTime, float minDistance, AMapLocationListener listener) {
			this.provider = provider;
			this.minTime = minTime;
			this.minDistance = minDistance;
			this.listener = listener;
		}

		void start() {
			String main = LBS.equals(provider) ? LocationManager.NETWORK_PROVIDER
					: "gps".equals(provider) ? LocationManager.GPS_PROVIDER : provider;
			Location last = null;
			try {
				last = manager.getLastKnownLocation(main);
			} catch (IllegalArgumentException | SecurityException e) {
				// Reported by subscribe below.
			}
			if (last != null) {
				deliver(last);
				if (done) {
					return;
				}
			}
			subscribe(main);
			if (LBS.equals(provider) && gpsEnabled) {
				subscribe(LocationManager.GPS_PROVIDER);
			}
		}

		void subscribe(String androidProvider) {
			if (feeds.containsKey(androidProvider)) {
				return;
			}
			LocationListener feed = new LocationListener() {
				@Override
				public void onLocationChanged(Location fix) {
					deliver(fix);
				}
			};
			boolean once = minTime == -1;
			try {
				manager.requestLocationUpdates(androidProvider, once ? 0 : minTime, once ? 0 : minDistance, feed,
						Looper.getMainLooper());
				feeds.put(androidProvider, feed);
			} catch (IllegalArgumentException e) {
				fail(new AMapLocException(AMapLocException.CODE_INVALID_PARAMETER, e.getMessage()));
			} catch (SecurityException e) {
				fail(new AMapLocException(AMapLocException.CODE_UNKNOWN, e.getMessage()));
			}
		}

		void unsubscribe(String androidProvider) {
			LocationListener feed = feeds.remove(androidProvider);
			if (feed != null) {
				manager.removeUpdates(feed);
			}
		}

		void cancel() {
			cancelled = true;
			stopFeeds();
		}

		void stopFeeds() {
			for (LocationListener feed : feeds.values()) {
				manager.removeUpdates(feed);
			}
			feeds.clear();
		}

		/** Names the fix's city on the worker thread, then hands the fix over on the main thread. */
		void deliver(final Location fix) {
			if (done) {
				return;
			}
			if (minTime == -1) {
				done = true;
				stopFeeds();
			}
			HostGeocoder.run(new HostGeocoder.Task() {
				private String city = "";

				@Override
				public void work() throws Exception {
					List<Address> found = HostGeocoder.fromLocation(context, fix.getLatitude(), fix.getLongitude(), 1);
					if (!found.isEmpty()) {
						Address a = found.get(0);
						String name = a.getLocality() != null ? a.getLocality()
								: a.getSubAdminArea() != null ? a.getSubAdminArea() : a.getAdminArea();
						city = name != null ? name : "";
					}
				}

				@Override
				public void done(int code) {
					// A fix whose city is unknown (no geocoder, no answer) still counts.
					if (!cancelled) {
						listener.onLocationChanged(new AMapLocation(fix, city));
					}
				}
			});
		}

		/** Hands a failed fix over on the main thread. */
		void fail(final AMapLocException error) {
			new Handler(Looper.getMainLooper()).post(() -> {
				if (!cancelled) {
					listener.onLocationChanged(new AMapLocation(provider, error));
				}
			});
		}
	}
}
