package cn.ixritia.mmi.hongta.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import java.io.File;

/**
 * Decoded bitmaps in memory, and their downloaded files in a folder of the app's cache.
 */
public class ImageCache {

	/**
	 * The default memory budget is 5 * 1024 KB, that is 5 MB.
	 */
	public static class ImageCacheParams {
		public final File diskCacheDir;
		/** In kilobytes. */
		public int memCacheSize = 5 * 1024;

		public ImageCacheParams(Context context, String uniqueName) {
			diskCacheDir = new File(context.getCacheDir(), uniqueName);
		}

		/** Gives the memory cache that share of the app's memory. */
		public void setMemCacheSizePercent(Context context, float percent) {
			// Here percent is a fraction: 0.25 with a 64 MB heap gives 0.25 * 67108864 / 1024 =
			// 16384 KB.
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}

	private final ImageCacheParams params;
	private final LruCache<String, Bitmap> memoryCache;

	public ImageCache(ImageCacheParams params) {
		this.params = params;
		// Creates the folder and its parents if missing; an existing folder is left as it is.
		params.diskCacheDir.mkdirs();
		memoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Counted in KB to match the budget, and never below 1. A 100 by 100 ARGB_8888
				// bitmap is 400 * 100 / 1024 = 39.
				return Math.max(1, bitmap.getRowBytes() * bitmap.getHeight() / 1024);
			}
		};
	}

	public Bitmap getBitmapFromMemCache(String url) {
		return memoryCache.get(url);
	}

	public void addBitmapToCache(String url, Bitmap bitmap) {
		memoryCache.put(url, bitmap);
	}

	/** The file an image is kept in, named after the text past the url's last '='. */
	public File getDiskCacheFile(String url) {
		// Without an '=' the whole url is the name. Urls with the same text after the last '='
		// share one file.
		return new File(params.diskCacheDir, url.substring(url.lastIndexOf('=') + 1));
	}

	public void clearMemCache() {
		memoryCache.evictAll();
	}
}
