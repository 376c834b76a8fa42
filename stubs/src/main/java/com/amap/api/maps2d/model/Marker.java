// Stand-in for AMap 2D map SDK's com.amap.api.maps2d.model.Marker: a point on the map.
package com.amap.api.maps2d.model;

import android.graphics.Point;

import com.amap.api.maps2d.Projection;

/**
 * A marker either at a fixed coordinate (setPosition) or pinned to a pixel of the map view
 * (setPositionByPixels), where it stays while the map moves underneath: its position is then the
 * coordinate under that pixel for the current camera.
 */
public final class Marker {

	private final Projection projection;
	private LatLng position;
	private Point pixel;

	/** Made by AMap.addMarker. */
	public Marker(Projection projection) {
		this.projection = projection;
	}

	/** Puts the marker at the coordinate; it then moves with the map. */
	public void setPosition(LatLng latLng) {
		position = latLng;
		pixel = null;
	}

	/** Pins the marker to the pixel (x, y) of the map view. */
	public void setPositionByPixels(int x, int y) {
		pixel = new Point(x, y);
	}

	/** The coordinate, or null while the marker has none. */
	public LatLng getPosition() {
		return pixel != null ? projection.fromScreenLocation(pixel) : position;
	}
}
