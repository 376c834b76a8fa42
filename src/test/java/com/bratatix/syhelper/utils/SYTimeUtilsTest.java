package com.bratatix.syhelper.utils;

import static org.junit.Assert.assertEquals;

import java.util.TimeZone;

import org.junit.Test;

/** The birthday as MineProfileFragment converts it: shown as yyyy-MM-dd, sent as epoch milliseconds. */
public class SYTimeUtilsTest {

	private static final String DAY = "yyyy-MM-dd";

	@Test
	public void birthdayTextAndMillisConvertBothWaysInTheLocalZone() {
		TimeZone zone = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
			assertEquals("799689600000", SYTimeUtils.date2Timestamp("1995-05-06", DAY));
			assertEquals("1995-05-06", SYTimeUtils.timeStamp2Date("799689600000", DAY));
			// A birthday saved late in its day still shows as that day.
			assertEquals("1995-05-06", SYTimeUtils.timeStamp2Date("799775999000", DAY));
			TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
			assertEquals("1995-05-06", SYTimeUtils.timeStamp2Date(SYTimeUtils.date2Timestamp("1995-05-06", DAY), DAY));
			// No birthday set: the page sends "" (the server keeps what it has).
			assertEquals("", SYTimeUtils.date2Timestamp("", DAY));
			assertEquals("", SYTimeUtils.date2Timestamp("生日", DAY));
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
