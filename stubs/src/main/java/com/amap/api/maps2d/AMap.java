// Stand-in for AMap 2D map SDK's com.amap.api.maps2d.AMap: the map controller of a MapView.
package com.amap.api.maps2d;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;

/**
 * Camera, markers and "my location" of one MapView, as plain state: nothing is drawn. The camera
 * starts over Beijing at zoom 10, like AMap's. Camera listeners hear onCameraChange for every step
 * of a move and onCameraChangeFinish when it ends, on the main thread.
 */
public class AMap {

	/** Length of an animated camera move, and the time between its steps, in milliseconds. */
	private static final long ANIMATION_MS = 250;
	private static final long FRAME_MS = 16;

	private final MapView view;
	private final Projection projection;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10);
	private Runnable animation;
	private OnCameraChangeListener cameraListener;
	private LocationSource locationSource;
	private LocationSource.OnLocationChangedListener myLocationListener;
	private Location myLocation;

	AMap(MapView view) {
		this.view = view;
		projection = new Projection(this);
	}

	MapView getView() {
		return view;
	}

	CameraPosition getCamera() {
		return camera;
	}

	/** Moves the camera at once; the listener hears both the change and its end right away. */
	public void moveCamera(CameraUpdate update) {
		stopAnimation();
		camera = update.applyTo(camera);
		changed(true);
	}

	/**
	 * Moves the camera in steps over 250 ms on the main thread. A later move stops this one,
	 * which then never finishes.
	 */
	public void animateCamera(CameraUpdate update) {
		stopAnimation();
		final CameraPosition from = camera;
		final CameraPosition to = update.applyTo(camera);
		final long start = SystemClock.uptimeMillis();
		animation = new Runnable() {
			@Override
			public void run() {
				float t = Math.min(1f, (SystemClock.uptimeMillis() - start) / (float) ANIMATION_MS);
				if (t < 1) {
					camera = new CameraPosition(new LatLng(
							from.target.latitude + (to.target.latitude - from.target.latitude) * t,
							from.target.longitude + (to.target.longitude - from.target.longitude) * t),
							from.zoom + (to.zoom - from.zoom) * t);
					handler.postDelayed(this, FRAME_MS);
				} else {
					camera = to;
					animation = null;
				}
				changed(t >= 1);
			}
		};
		handler.post(animation);
	}

	private void stopAnimation() {
		if (animation != null) {
			handler.removeCallbacks(animation);
			animation = null;
		}
	}

	/** Shifts the map by a finger's movement of (dx, dy) pixels: the content follows the finger. */
	void dragBy(float dx, float dy) {
		stopAnimation();
		double size = Projection.worldSize(camera.zoom);
		double x = Projection.worldX(camera.target.longitude, size) - dx;
		double y = Projection.worldY(camera.target.latitude, size) - dy;
		camera = new CameraPosition(Projection.toLatLng(x, y, size), camera.zoom);
		changed(false);
	}

	/** Tells the listener that the camera moved and, when finished, that the move has ended. */
	void changed(boolean finished) {
		if (cameraListener != null) {
			cameraListener.onCameraChange(camera);
			if (finished) {
				cameraListener.onCameraChangeFinish(camera);
			}
		}
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraListener = listener;
	}

	public Projection getProjection() {
		return projection;
	}

	/** Adds a marker; it has no position until one is set. */
	public Marker addMarker(MarkerOptions options) {
		return new Marker(projection);
	}

	/** The source of "my location"; an active one is deactivated first. */
	public void setLocationSource(LocationSource source) {
		boolean active = myLocationListener != null;
		setMyLocationEnabled(false);
		locationSource = source;
		setMyLocationEnabled(active);
	}

	/**
	 * true activates the location source: each fix it reports becomes "my location", and the
	 * first one centres the map on it. false deactivates the source.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		if (enabled && myLocationListener == null && locationSource != null) {
			myLocationListener = new LocationSource.OnLocationChangedListener() {
				@Override
				public void onLocationChanged(Location location) {
					if (location == null || myLocationListener != this) {
						return;
					}
					boolean first = myLocation == null;
					myLocation = location;
					if (first) {
						moveCamera(new CameraUpdate(new LatLng(location.getLatitude(), location.getLongitude()), Float.NaN));
					}
				}
			};
			locationSource.activate(myLocationListener);
		} else if (!enabled && myLocationListener != null) {
			myLocationListener = null;
			myLocation = null;
			locationSource.deactivate();
		}
	}

	/** Hears camera moves. */
	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);

		void onCameraChangeFinish(CameraPosition position);
	}
}
