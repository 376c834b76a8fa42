package com.bratatix.syhelper.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class SYTimeUtilsTest {

	private static String sydate(long minutesAgo) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - minutesAgo * 60000));
	}

	private static String hhmm(String sydate) {
		return sydate.substring(11, 16);
	}

	@Test
	public void aChatRowGetsAHeaderFirstAndAfterFiveMinutesApart() {
		String a = sydate(24 * 60 + 30), b = sydate(24 * 60 + 26), c = sydate(24 * 60 + 21);
		String d = sydate(1);
		// a is yesterday unless the test runs in the first minutes of the day
		if (!a.startsWith(d.substring(0, 10))) {
			assertEquals("昨天 " + hhmm(a), SYTimeUtils.getTime(a, null));
		}
		assertNull(SYTimeUtils.getTime(b, a));
		assertTrue(SYTimeUtils.getTime(c, b).endsWith(hhmm(c)));
		assertTrue(SYTimeUtils.getTime(d, c).endsWith(hhmm(d)));
		assertEquals("2015-03-04 05:06", SYTimeUtils.getTime("2015-03-04 05:06:07", "2015-03-04 05:00:00"));
		assertNull(SYTimeUtils.getTime("2015-03-04 05:06:07", "2015-03-04 05:02:00"));
		assertNull(SYTimeUtils.getTime("", null));
	}

	@Test
	public void aConversationRowShowsItsTimeShortly() {
		String now = sydate(0);
		assertEquals(hhmm(now), SYTimeUtils.getTime(now));
		assertEquals("2015-03-04", SYTimeUtils.getTime("2015-03-04 05:06:07"));
		assertEquals("昨日", SYTimeUtils.getTime("昨日"));
	}

	private static final String DAY = "yyyy-MM-dd";

	/** The birthday as MineProfileFragment converts it: shown as yyyy-MM-dd, sent as epoch milliseconds. */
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
