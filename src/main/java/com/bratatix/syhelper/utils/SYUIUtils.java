package com.bratatix.syhelper.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bratatix.syhelper.R;

import java.util.Calendar;
import java.util.UUID;

/**
 * UI helpers: toasts, friendly dates, device token and version name.
 */
public class SYUIUtils {

	private static final String KEY_DEVICE_TOKEN = "deviceToken";

	/**
	 * A null context (a fragment already detached) shows nothing.
	 */
	public static void showToast(Context context, String message) {
		if (context == null) {
			return;
		}
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context context, int resId) {
		if (context == null) {
			return;
		}
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Like showToast, but the text sits on the error layout (toast_layout_error).
	 */
	public static void showTaostForError(Context context, String message) {
		if (context == null) {
			return;
		}
		Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		View view = LayoutInflater.from(context).inflate(R.layout.toast_layout_error, null);
		((TextView) view.findViewById(R.id.toast_layout_error_message)).setText(message);
		toast.setView(view);
		toast.show();
	}

	/**
	 * Milliseconds as text to a friendly date: "刚刚" within a minute, "N分钟前" within an hour,
	 * "今天 HH:mm", "昨天 HH:mm", else "yyyy-MM-dd HH:mm". Text that is not a number is returned
	 * as it is.
	 */
	public static String dateStrFormat(String millisStr) {
		long millis;
		try {
			millis = Long.parseLong(millisStr.trim());
		} catch (Exception e) {
			return millisStr == null ? "" : millisStr;
		}
		long now = System.currentTimeMillis();
		long diff = now - millis;
		if (diff >= 0 && diff < 60 * 1000L) {
			return "刚刚";
		}
		if (diff >= 0 && diff < 60 * 60 * 1000L) {
			return (diff / (60 * 1000L)) + "分钟前";
		}
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		long startOfToday = today.getTimeInMillis();
		today.add(Calendar.DAY_OF_MONTH, -1);
		long startOfYesterday = today.getTimeInMillis();
		if (millis >= startOfToday && millis <= now) {
			return "今天 " + SYTimeUtils.timeStamp2Date(millisStr, "HH:mm");
		} else if (millis >= startOfYesterday && millis < startOfToday) {
			return "昨天 " + SYTimeUtils.timeStamp2Date(millisStr, "HH:mm");
		}
		return SYTimeUtils.timeStamp2Date(millisStr, "yyyy-MM-dd HH:mm");
	}

	/**
	 * A token for this installation, made once and kept in the app's settings, so it needs no
	 * permission and stays the same until the app's data is cleared.
	 */
	public static synchronized String getDeviceToken(Context context) {
		String token = ConfigureUtils.getString(context, KEY_DEVICE_TOKEN);
		if (token == null || token.length() == 0) {
			token = UUID.randomUUID().toString().replace("-", "");
			ConfigureUtils.putString(context, KEY_DEVICE_TOKEN, token);
		}
		return token;
	}

	/**
	 * The versionName of this package's manifest, or "" if it cannot be read.
	 */
	public static String getVersionName(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}
}
