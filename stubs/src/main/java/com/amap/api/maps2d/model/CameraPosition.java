// Stand-in for AMap 2D map SDK's com.amap.api.maps2d.model.CameraPosition: where the map looks.
package com.amap.api.maps2d.model;

/**
 * The map's centre and zoom level (a 2D map has no tilt or bearing).
 */
public final class CameraPosition {

	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
