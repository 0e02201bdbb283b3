/*
 * Returns the index 0, 1 or 2 of the smallest of three values; ties go to the lower index.
 */
package cn.ixritia.mmi.hongta.util;

public class IntegerUtil {
	public static int sortIndex(int h0, int h1, int h2) {
		int min = 0;
		if (h0 > h1) {
			if (h1 > h2) {
				min = 2;
			} else {
				min = 1;
			}
		} else {
			if (h0 > h2) {
				min = 2;
			} else {
				min = 0;
			}
		}
		return min;
	}
}
