// Stand-in for Qiniu Android SDK's com.qiniu.android.storage.UploadOptions.
package com.qiniu.android.storage;

/**
 * Extra settings of an upload. The app passes none (null), so it offers none.
 */
public final class UploadOptions {

	private UploadOptions() {
	}
}
