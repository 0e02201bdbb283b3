package cn.ixritia.mmi.hongta.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

	/** Fixed width, so that text order is time order, and safe in a file name. */
	private static final String LOCAL_FORMAT = "yyyyMMddHHmmss";

	public static String currentLocalTimeString() {
		return new SimpleDateFormat(LOCAL_FORMAT, Locale.US).format(new Date());
	}

	/**
	 * yyyyMMddHHmmss split into yyyy-MM-dd HH:mm:ss; any other text is shown as it is.
	 */
	public static String currentSplitTimeString(String time) {
		if (time == null || !time.matches("\\d{14}")) {
			return time;
		}
		return time.substring(0, 4) + "-" + time.substring(4, 6) + "-" + time.substring(6, 8) + " "
				+ time.substring(8, 10) + ":" + time.substring(10, 12) + ":" + time.substring(12);
	}
}
