// Stand-in for AMap search SDK's com.amap.api.services.geocoder.RegeocodeAddress.
package com.amap.api.services.geocoder;

/**
 * The address at a point.
 */
public class RegeocodeAddress {

	private final String formatAddress;

	RegeocodeAddress(String formatAddress) {
		this.formatAddress = formatAddress;
	}

	/** The whole address in one line. */
	public String getFormatAddress() {
		return formatAddress;
	}
}
