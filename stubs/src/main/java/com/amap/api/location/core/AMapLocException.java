// Stand-in for AMap location SDK's com.amap.api.location.core.AMapLocException: a fix's outcome.
package com.amap.api.location.core;

/**
 * The outcome of a location fix: code 0 on success, otherwise an AMap error code (24 invalid
 * parameter, e.g. an unknown provider; 33 other errors, e.g. no location permission).
 */
public class AMapLocException extends Exception {

	public static final int CODE_OK = 0;
	public static final int CODE_INVALID_PARAMETER = 24;
	public static final int CODE_UNKNOWN = 33;

	private final int errorCode;

	public AMapLocException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
