// Stand-in for AMap search SDK's com.amap.api.services.geocoder.RegeocodeResult.
package com.amap.api.services.geocoder;

/**
 * The answer of a reverse geocoding.
 */
public class RegeocodeResult {

	private final RegeocodeAddress address;

	RegeocodeResult(RegeocodeAddress address) {
		this.address = address;
	}

	/** The address found, or null when the geocoder knew none. */
	public RegeocodeAddress getRegeocodeAddress() {
		return address;
	}
}
