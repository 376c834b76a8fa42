// Stand-in for AMap 2D map SDK's com.amap.api.maps2d.model.MarkerOptions: a marker's settings.
package com.amap.api.maps2d.model;

/**
 * Builder of a marker's appearance. The stand-in map draws nothing, so these settings are only
 * kept, not rendered.
 */
public final class MarkerOptions {

	float anchorU = 0.5f;
	float anchorV = 1f;
	BitmapDescriptor icon;
	boolean draggable;
	int period = 20;

	/** The point of the icon that sits on the position, as fractions of its width and height. */
	public MarkerOptions anchor(float u, float v) {
		anchorU = u;
		anchorV = v;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		this.draggable = draggable;
		return this;
	}

	/** The refresh period of an animated icon, in frames. */
	public MarkerOptions period(int period) {
		this.period = period;
		return this;
	}
}
