// Stand-in for AMap search SDK's com.amap.api.services.geocoder.GeocodeResult.
package com.amap.api.services.geocoder;

/**
 * The answer of a geocoding (name to point). The app never asks for one, so it carries nothing;
 * it exists for GeocodeSearch.OnGeocodeSearchListener.
 */
public class GeocodeResult {

	private GeocodeResult() {
	}
}
