// Stand-in for AMap 2D map SDK's com.amap.api.maps2d.CameraUpdate: a camera change to apply.
package com.amap.api.maps2d;

import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;

/**
 * A new centre and/or zoom level; what it leaves out keeps its current value. Made by
 * CameraUpdateFactory.
 */
public final class CameraUpdate {

	private final LatLng target;
	private final float zoom;

	/** target null or zoom NaN keeps that part of the camera. */
	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	/** The camera after this change, the zoom kept within AMap's 2D levels 3 to 19. */
	CameraPosition applyTo(CameraPosition camera) {
		float z = Float.isNaN(zoom) ? camera.zoom : Math.max(3, Math.min(19, zoom));
		return new CameraPosition(target != null ? target : camera.target, z);
	}
}
