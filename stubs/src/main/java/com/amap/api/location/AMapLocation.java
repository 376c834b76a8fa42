// Stand-in for AMap location SDK's com.amap.api.location.AMapLocation: a fix with its address.
package com.amap.api.location;

import android.location.Location;

import com.amap.api.location.core.AMapLocException;

/**
 * A location fix from the host's LocationManager, with the city the host's Geocoder names for it
 * (empty when it names none), or a failed fix carrying only its error.
 */
public class AMapLocation extends Location {

	private final AMapLocException exception;
	private final String city;

	/** A successful fix. */
	AMapLocation(Location fix, String city) {
		super(fix);
		this.city = city;
		exception = new AMapLocException(AMapLocException.CODE_OK, "success");
	}

	/** A failed fix. */
	AMapLocation(String provider, AMapLocException exception) {
		super(provider);
		this.city = "";
		this.exception = exception;
	}

	/** The outcome: error code 0 on success. */
	public AMapLocException getAMapException() {
		return exception;
	}

	/** The city, e.g. "广州市". */
	public String getCity() {
		return city;
	}
}
