// Stand-in for AMap 2D map SDK's com.amap.api.maps2d.CameraUpdateFactory.
package com.amap.api.maps2d;

import com.amap.api.maps2d.model.LatLng;

/**
 * Makes the camera changes the app asks for.
 */
public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	/** Keeps the centre, changes the zoom level. */
	public static CameraUpdate zoomTo(float zoom) {
		return new CameraUpdate(null, zoom);
	}

	/** Centres on the coordinate at the zoom level. */
	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom);
	}
}
