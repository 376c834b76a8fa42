// Stand-in for log.LogUtil of Yuntongxun's IM SDK (com.yuntongxun.ecsdk.log): the SDK's logger.
package com.yuntongxun.ecsdk.log;

import android.util.Log;

/**
 * The SDK's logger, on android.util.Log.
 */
public class LogUtil {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
