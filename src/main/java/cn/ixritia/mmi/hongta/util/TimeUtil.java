package cn.ixritia.mmi.hongta.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

	/**
	 * Fixed width, led by the date and hour as the server writes its times ("yyyy-MM-dd HH:mm:ss"),
	 * so that stored times sort as text; no colon, so that it also serves as a file name.
	 */
	private static final String LOCAL_FORMAT = "yyyy-MM-dd HH-mm-ss";

	public static String currentLocalTimeString() {
		// Locale.US keeps the digits ASCII whatever the device's locale.
		return new SimpleDateFormat(LOCAL_FORMAT, Locale.US).format(new Date());
	}

	/** The date part of a stored time; shorter text is shown whole. */
	public static String currentSplitTimeString(String time) {
		// The first 10 characters are "yyyy-MM-dd". Null comes back as null.
		return time != null && time.length() > 10 ? time.substring(0, 10) : time;
	}
}
