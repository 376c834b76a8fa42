// Stand-in for AMap 2D map SDK's com.amap.api.maps2d.LocationSource: who feeds "my location".
package com.amap.api.maps2d;

import android.location.Location;

/**
 * Supplies the map's own location. AMap.setMyLocationEnabled(true) activates it with a listener
 * that the source tells each fix; false deactivates it.
 */
public interface LocationSource {

	void activate(OnLocationChangedListener listener);

	void deactivate();

	/** Receives the fixes of an active source. */
	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}
}
