// Stand-in for Qiniu Android SDK's com.qiniu.android.http.ResponseInfo: an upload's outcome.
package com.qiniu.android.http;

/**
 * The outcome of an upload: the HTTP status, or one of Qiniu's negative codes when no answer
 * came (-1 network error, -3 unreadable file, -4 invalid argument), and an error message unless
 * it succeeded.
 */
public final class ResponseInfo {

	public static final int NETWORK_ERROR = -1;
	public static final int INVALID_FILE = -3;
	public static final int INVALID_ARGUMENT = -4;

	public final int statusCode;
	public final String error;

	public ResponseInfo(int statusCode, String error) {
		this.statusCode = statusCode;
		this.error = error;
	}

	/** Whether the server stored the upload (HTTP 200). */
	public boolean isOK() {
		return statusCode == 200 && error == null;
	}

	@Override
	public String toString() {
		return "{ResponseInfo: status:" + statusCode + ", error:" + error + "}";
	}
}
