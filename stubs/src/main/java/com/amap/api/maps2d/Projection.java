// Stand-in for AMap 2D map SDK's com.amap.api.maps2d.Projection: screen pixels to coordinates.
package com.amap.api.maps2d;

import android.graphics.Point;

import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;

/**
 * Web-Mercator projection of 256-pixel tiles: at zoom z the world is 256 * 2^z pixels wide, and
 * the camera's target sits at the centre of the map view.
 */
public final class Projection {

	/** The latitude where the square Mercator world ends. */
	private static final double MAX_LAT = 85.05112878;

	private final AMap map;

	Projection(AMap map) {
		this.map = map;
	}

	/** The coordinate under the pixel (x, y) of the map view. */
	public LatLng fromScreenLocation(Point pixel) {
		CameraPosition camera = map.getCamera();
		MapView view = map.getView();
		double size = worldSize(camera.zoom);
		double x = worldX(camera.target.longitude, size) + pixel.x - view.getWidth() / 2.0;
		double y = worldY(camera.target.latitude, size) + pixel.y - view.getHeight() / 2.0;
		return toLatLng(x, y, size);
	}

	static double worldSize(float zoom) {
		return 256 * Math.pow(2, zoom);
	}

	static double worldX(double longitude, double size) {
		return (longitude + 180) / 360 * size;
	}

	static double worldY(double latitude, double size) {
		double phi = Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, latitude)));
		return (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2 * size;
	}

	/** The coordinate at world pixel (x, y); the longitude wraps, the latitude stops at the edge. */
	static LatLng toLatLng(double x, double y, double size) {
		double n = Math.PI * (1 - 2 * Math.max(0, Math.min(size, y)) / size);
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(n))), x / size * 360 - 180);
	}
}
