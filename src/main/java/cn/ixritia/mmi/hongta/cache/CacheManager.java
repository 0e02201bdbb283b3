/*
 * Process-wide entry point that builds one ImageLoader from the first Context given to getInstance
 * and forwards every image request, thread-count change and cache clearing to it, requesting
 * System.gc() after the two release calls.
 */
package cn.ixritia.mmi.hongta.cache;

import android.content.Context;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cn.ixritia.mmi.hongta.cache.superCache.ImageLoader;
import cn.ixritia.mmi.hongta.views.MaskImage;

public class CacheManager {
	private static CacheManager cacheManager;
	private ImageLoader superLoader;

	private CacheManager(Context context) {
		if (superLoader == null) {
			superLoader = new ImageLoader(context);
		}
	}

	public static CacheManager getInstance(Context context) {
		if (cacheManager == null) {
			// Not synchronized; later calls ignore their Context argument and return the first
			// instance.
			cacheManager = new CacheManager(context);
		}
		return cacheManager;
	}

	public void loadImageForWall(String url, ImageView imageView) {
		loadImageForWall(url, imageView, null);
	}

	public void loadImageForWall(String url, ImageView imageView,
			ProgressBar progress) {
		superLoader.DisplayImage(url, imageView, progress);
	}
	
	public void loadImageForNews(String url, ImageView imageView){
		superLoader.DisplayImage(url, imageView);
	}

	public void setThreadCount(int count) {
		superLoader.setThreadCount(count);
	}
	
	public void loadImageForActivite(String url, MaskImage imageView) {
		// Passes the view's own activity name and view id as extra arguments.
		superLoader.DisplayImageForActive(url, imageView, imageView.model.activityName, imageView.getId());
	}
	
	public void recycleForActivite(){
		superLoader.recycleActivite();
		System.gc();
	}

	public void clearCache() {
		superLoader.clearCache();
		System.gc();
	}
	
}
