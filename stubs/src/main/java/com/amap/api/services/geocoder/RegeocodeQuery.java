// Stand-in for AMap search SDK's com.amap.api.services.geocoder.RegeocodeQuery.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

/**
 * A reverse-geocoding request: the point, the radius in metres for places around it and the
 * coordinate system (GeocodeSearch.AMAP). The host's geocoder answers for the point itself, so
 * radius and system are only kept.
 */
public class RegeocodeQuery {

	final LatLonPoint point;
	final float radius;
	final String latLonType;

	public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
		this.point = point;
		this.radius = radius;
		this.latLonType = latLonType;
	}
}
