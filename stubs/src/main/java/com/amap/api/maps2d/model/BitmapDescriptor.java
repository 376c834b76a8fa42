// Stand-in for AMap 2D map SDK's com.amap.api.maps2d.model.BitmapDescriptor: a marker icon.
package com.amap.api.maps2d.model;

/**
 * A marker icon, kept as its drawable resource id: the stand-in map draws nothing.
 */
public final class BitmapDescriptor {

	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
