// Stand-in for Qiniu Android SDK's com.qiniu.android.storage.UpCompletionHandler.
package com.qiniu.android.storage;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

/**
 * Hears the end of an upload, on the main thread.
 */
public interface UpCompletionHandler {

	/** response is the server's JSON answer, or null when the upload failed. */
	void complete(String key, ResponseInfo info, JSONObject response);
}
