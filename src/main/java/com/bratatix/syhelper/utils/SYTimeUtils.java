package com.bratatix.syhelper.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date conversions. Server dates are epoch milliseconds; message dates (sydate) are local
 * "yyyy-MM-dd HH:mm:ss" text. A new SimpleDateFormat per call, because the class is not
 * thread-safe.
 */
public class SYTimeUtils {

	private static final String SYDATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Chat rows closer than this to the previous row get no time header.
	 */
	private static final long HEADER_GAP = 5 * 60 * 1000L;

	/**
	 * Milliseconds as text to a date in pattern, e.g. ("0", "yyyy-MM-dd") in UTC gives
	 * "1970-01-01". Text that is not a number gives "".
	 */
	public static String timeStamp2Date(String stamp, String pattern) {
		try {
			long millis = Long.parseLong(stamp.trim());
			return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The reverse of timeStamp2Date: a date in pattern to milliseconds as text. Empty or
	 * unparsable text (no birthday set) gives "".
	 */
	public static String date2Timestamp(String date, String pattern) {
		if (date == null || date.trim().length() == 0) {
			return "";
		}
		try {
			return String.valueOf(new SimpleDateFormat(pattern, Locale.getDefault()).parse(date.trim()).getTime());
		} catch (ParseException e) {
			return "";
		}
	}

	/**
	 * Short time of a conversation row: "HH:mm" today, "昨天" yesterday, "MM-dd" earlier this
	 * year, else "yyyy-MM-dd". An unreadable sydate is shown as it is.
	 */
	public static String getTime(String sydate) {
		Date date = parse(sydate);
		if (date == null) {
			return sydate == null ? "" : sydate;
		}
		int days = daysBefore(date);
		if (days == 0) {
			return format(date, "HH:mm");
		} else if (days == 1) {
			return "昨天";
		} else if (sameYear(date)) {
			return format(date, "MM-dd");
		}
		return format(date, "yyyy-MM-dd");
	}

	/**
	 * Time header of a chat row, or null where none is due: the row is less than five minutes
	 * after previousSydate. The first row (previousSydate null) always gets one. The header is
	 * "HH:mm" today, "昨天 HH:mm" yesterday, "MM-dd HH:mm" this year, else "yyyy-MM-dd HH:mm".
	 */
	public static String getTime(String sydate, String previousSydate) {
		Date date = parse(sydate);
		if (date == null) {
			return null;
		}
		Date previous = parse(previousSydate);
		if (previous != null && Math.abs(date.getTime() - previous.getTime()) < HEADER_GAP) {
			return null;
		}
		int days = daysBefore(date);
		if (days == 0) {
			return format(date, "HH:mm");
		} else if (days == 1) {
			return "昨天 " + format(date, "HH:mm");
		} else if (sameYear(date)) {
			return format(date, "MM-dd HH:mm");
		}
		return format(date, "yyyy-MM-dd HH:mm");
	}

	private static Date parse(String sydate) {
		if (sydate == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(SYDATE_PATTERN, Locale.getDefault()).parse(sydate);
		} catch (ParseException e) {
			return null;
		}
	}

	private static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	/**
	 * Calendar days from date to today: 0 today, 1 yesterday, negative in the future.
	 */
	private static int daysBefore(Date date) {
		Calendar day = startOfDay(date);
		Calendar today = startOfDay(new Date());
		long diff = today.getTimeInMillis() - day.getTimeInMillis();
		// Rounded, so a daylight-saving day of 23 or 25 hours still counts as one.
		return (int) Math.round(diff / (24 * 60 * 60 * 1000.0));
	}

	private static Calendar startOfDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	private static boolean sameYear(Date date) {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		calendar.setTime(date);
		return calendar.get(Calendar.YEAR) == year;
	}
}
