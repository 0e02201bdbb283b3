/*
 * Static helpers grouped by topic; each nested class works on its own. The int overloads of
 * ToastUtil resolve the string and delegate, and showCustom takes its padding from DisplayUtil.
 * CacheUtil deletes recursively, removing children before their folder.
 */
package cn.ixritia.mmi.hongta.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.app.ht.R;

import java.io.File;

public class AndroidUtil {

	public static class ToastUtil {

		public static void show(Context context, int resId) {
			// Resolves the string resource, then shows it as a plain short toast.
			show(context, context.getString(resId));
		}

		public static void show(Context context, String text) {
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		}

		public static void showCustom(Context context, int resId) {
			showCustom(context, context.getString(resId));
		}

		/** A centred toast on the app's own background. */
		public static void showCustom(Context context, String text) {
			TextView view = new TextView(context);
			view.setText(text);
			view.setTextColor(Color.WHITE);
			view.setBackgroundResource(R.drawable.toast_bg);
			// Padding is 12 dp in pixels, e.g. 24 px at density 2.0.
			int padding = DisplayUtil.dpToPx(context.getResources(), 12);
			view.setPadding(padding, padding, padding, padding);
			Toast toast = new Toast(context);
			toast.setView(view);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	public static class NetworkUtil {

		public static boolean isOnline(Context context) {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// A missing manager or no active network both give false.
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		}
	}

	public static class DisplayUtil {

		public static int dpToPx(Resources res, int dp) {
			// applyDimension returns a float that the cast truncates, e.g. 12 dp at density 1.33
			// gives 15.96, then 15.
			return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
					res.getDisplayMetrics());
		}
	}

	public static class DeviceUtil {

		/** The Wi-Fi MAC, or null when there is no Wi-Fi to ask. */
		public static String getMacAddress(Context context) {
			// The service is taken from the application context rather than the caller's.
			WifiManager wifi = (WifiManager) context.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
			return info == null ? null : info.getMacAddress();
		}

		/** Maker and model, e.g. "Sony Ericsson LT26i". */
		public static String getDeviceName() {
			String model = Build.MODEL;
			// The maker is added only when the model does not already start with it, e.g. maker
			// "LGE" and model "Nexus 5" give "LGE Nexus 5".
			if (model.startsWith(Build.MANUFACTURER)) {
				return model;
			}
			return Build.MANUFACTURER + " " + model;
		}

		public static String getAndroidVersion() {
			return Build.VERSION.RELEASE;
		}
	}

	public static class CacheUtil {

		public static void trimCache(Context context) {
			File dir = context.getCacheDir();
			if (dir != null && dir.isDirectory()) {
				// deleteDir also deletes the cache folder itself, not just what it holds.
				deleteDir(dir);
			}
		}

		/** Deletes the file or the folder with all it holds. */
		public static boolean deleteDir(File dir) {
			if (dir != null && dir.isDirectory()) {
				// Children go first because a folder can only be deleted once it is empty.
				String[] children = dir.list();
				for (String child : children) {
					if (!deleteDir(new File(dir, child))) {
						// Stops at the first failure, so the rest stay and false is returned.
						return false;
					}
				}
			}
			// For a plain file only this delete runs; null gives false.
			return dir != null && dir.delete();
		}
	}

	public static class IntentUtil {

		/** Whether an activity answers the action. */
		public static boolean isIntentAvailable(Context context, String action) {
			// MATCH_DEFAULT_ONLY limits the search to activities that take the default category,
			// which startActivity needs for an implicit intent.
			return context.getPackageManager()
					.queryIntentActivities(new Intent(action), PackageManager.MATCH_DEFAULT_ONLY)
					.size() > 0;
		}
	}
}
