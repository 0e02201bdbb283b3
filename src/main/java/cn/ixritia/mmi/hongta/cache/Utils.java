/*
 * Reports whether the device's API level is at least Froyo.
 */
package cn.ixritia.mmi.hongta.cache;

import android.os.Build;

public class Utils {
	private Utils(){}
	
	public static boolean hasFroyo(){
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}
}
