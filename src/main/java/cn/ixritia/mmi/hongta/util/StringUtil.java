/*
 * True only for a non-null string of one or more characters.
 */
package cn.ixritia.mmi.hongta.util;

public class StringUtil {

	public static boolean notNullAndEmpty(String s) {
		return s != null && s.length() > 0;
	}
}
