/*
 * Each method forwards to the level of android.util.Log with the same name, after text() replaces
 * a null message with "null".
 */
package cn.ixritia.mmi.hongta.util;

/**
 * android.util.Log that takes null messages, as e.getMessage() often is.
 */
public class Log {

	private static String text(String msg) {
		return msg == null ? "null" : msg;
	}

	public static void v(String tag, String msg) {
		android.util.Log.v(tag, text(msg));
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, text(msg));
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, text(msg));
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, text(msg));
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, text(msg));
	}
}
