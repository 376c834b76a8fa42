// Stand-in for AMap 2D map SDK's com.amap.api.maps2d.AMapUtils: distance between coordinates.
package com.amap.api.maps2d;

import com.amap.api.maps2d.model.LatLng;

/**
 * Geometry helpers.
 */
public final class AMapUtils {

	/** The Earth's mean radius in metres. */
	private static final double EARTH_RADIUS = 6371008.8;

	private AMapUtils() {
	}

	/**
	 * Great-circle (haversine) distance in metres on a sphere of the Earth's mean radius; one
	 * degree of latitude is about 111195 m.
	 */
	public static float calculateLineDistance(LatLng from, LatLng to) {
		double dLat = Math.toRadians(to.latitude - from.latitude);
		double dLng = Math.toRadians(to.longitude - from.longitude);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(from.latitude))
				* Math.cos(Math.toRadians(to.latitude)) * Math.pow(Math.sin(dLng / 2), 2);
		return (float) (2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h))));
	}
}
