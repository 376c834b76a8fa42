// Stand-in for AMap 2D map SDK's com.amap.api.maps2d.model.LatLng: an immutable coordinate.
package com.amap.api.maps2d.model;

/**
 * A latitude/longitude pair in degrees. The latitude is clamped to [-90, 90] and the longitude
 * wrapped into [-180, 180), so 190 becomes -170.
 */
public class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = Math.max(-90, Math.min(90, latitude));
		this.longitude = longitude >= -180 && longitude < 180 ? longitude : ((longitude + 180) % 360 + 360) % 360 - 180;
	}
}
