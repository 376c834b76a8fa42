// Stand-in for AMap location SDK's com.amap.api.location.AMapLocationListener.
package com.amap.api.location;

import android.location.LocationListener;

/**
 * Hears the fixes of LocationManagerProxy.requestLocationData, as AMapLocations (the plain
 * LocationListener methods are not called by the stand-in).
 */
public interface AMapLocationListener extends LocationListener {

	void onLocationChanged(AMapLocation location);
}
