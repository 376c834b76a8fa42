package com.bratatix.syhelper.utils;

import android.text.TextUtils;
import android.util.Log;

/**
 * Thin wrapper over android.util.Log. An empty tag is replaced by the app's tag and a null
 * message is logged as "null", which Log itself refuses.
 */
public class SYLog {

	private static final String DEFAULT_TAG = "syhelper";

	public static void i(String tag, String msg) {
		Log.i(tag(tag), String.valueOf(msg));
	}

	public static void v(String tag, String msg) {
		Log.v(tag(tag), String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(tag(tag), String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag(tag), String.valueOf(msg));
	}

	private static String tag(String tag) {
		return TextUtils.isEmpty(tag) ? DEFAULT_TAG : tag;
	}
}
