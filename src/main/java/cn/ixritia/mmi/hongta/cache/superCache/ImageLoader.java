/*
 * DisplayImage records the url as the view's latest, then serves from memory or queues a worker.
 * The worker downloads if needed, decodes, caches and posts the result back to the main thread.
 * show drops any result whose url is no longer the view's latest, so a reused view never gets a
 * stale picture. Plain and masked bitmaps are kept in separate maps. The maps are synchronized
 * because pool threads and the main thread share them.
 */
package cn.ixritia.mmi.hongta.cache.superCache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cn.ixritia.mmi.hongta.HongTaApp;
import cn.ixritia.mmi.hongta.cache.maskCache.MaskImageLoader;
import cn.ixritia.mmi.hongta.util.BitmapUtil;
import cn.ixritia.mmi.hongta.util.FileManager;
import cn.ixritia.mmi.hongta.util.Log;
import cn.ixritia.mmi.hongta.util.httputil.HttpProxy;
import cn.ixritia.mmi.hongta.views.MaskImage;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images by url on a pool of threads: from memory, else from the file FileManager keeps,
 * else from the network. Campaign images go through MaskImageLoader and are kept apart.
 */
public class ImageLoader {

	private static final String TAG = "ImageLoader";

	private final MaskImageLoader maskLoader;
	/**
	 * Bound to the main looper, so posted results touch views on the UI thread whatever thread
	 * calls post.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Entries stay until clearCache.
	 */
	private final Map<String, Bitmap> memoryCache = Collections
			.synchronizedMap(new HashMap<String, Bitmap>());
	private final Map<String, Bitmap> activeCache = Collections
			.synchronizedMap(new HashMap<String, Bitmap>());
	/** The url each view was last given, so that a late load does not overwrite a newer one. */
	private final Map<ImageView, String> views = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * Three workers by default; setThreadCount swaps in a new pool.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(3);

	public ImageLoader(Context context) {
		maskLoader = new MaskImageLoader(context);
	}

	public void setThreadCount(int count) {
		// shutdown lets tasks already queued on the old pool finish, while new tasks go to the new
		// pool.
		executor.shutdown();
		executor = Executors.newFixedThreadPool(count);
	}

	public void DisplayImage(String url, ImageView imageView) {
		DisplayImage(url, imageView, null);
	}

	public void DisplayImage(final String url, final ImageView imageView, final ProgressBar progress) {
		// Recorded before anything else, so a slower load for an earlier url on this view is
		// dropped by show.
		views.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			show(url, imageView, bitmap, progress);
			return;
		}
		// Clears the previous picture so a reused view does not show it while loading.
		imageView.setImageBitmap(null);
		if (progress != null) {
			progress.setVisibility(View.VISIBLE);
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = load(url);
				if (bitmap != null) {
					memoryCache.put(url, bitmap);
				}
				// Posted even when null, so the progress bar is still hidden.
				post(url, imageView, bitmap, progress);
			}
		});
	}

	public void DisplayImageForActive(final String url, final MaskImage imageView,
			final String activityName, final int viewId) {
		views.put(imageView, url);
		Bitmap bitmap = activeCache.get(url);
		// A recycled bitmap cannot be drawn, so it is loaded again instead.
		if (bitmap != null && !bitmap.isRecycled()) {
			show(url, imageView, bitmap, null);
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					// The plain image is loaded and decoded the same way DisplayImage loads it,
					// then handed to the mask loader with the campaign name and view id.
					bitmap = maskLoader.handleTargetBitmap(load(url), activityName, viewId);
				} catch (IOException e) {
					Log.w(TAG, e.getMessage());
				}
				if (bitmap != null) {
					activeCache.put(url, bitmap);
				}
				post(url, imageView, bitmap, null);
			}
		});
	}

	/** Lets go of the campaign images and the mask they were cut with. */
	public void recycleActivite() {
		activeCache.clear();
		maskLoader.recycleBitmap();
	}

	public void clearCache() {
		memoryCache.clear();
		activeCache.clear();
	}

	private Bitmap load(String url) {
		if (url == null) {
			return null;
		}
		FileManager files = FileManager.getInstance();
		String name = url.substring(url.lastIndexOf("=") + 1) + ".sec";
		File file = files.getImageSecFile(name);
		// An empty file counts as missing and is downloaded again.
		if (!file.isFile() || file.length() == 0) {
			File temp = files.createImageTempFile(name + ".temp");
			HttpProxy proxy = new HttpProxy();
			try {
				proxy.saveInputStream(proxy.httpPostToInput(url), temp);
				// The file only takes its final name once the download completes, so a
				// half-written file is never read as an image.
				temp.renameTo(file);
			} catch (IOException e) {
				Log.w(TAG, e.getMessage());
				return null;
			}
		}
		return BitmapUtil.getSmallBitmap(file.getAbsolutePath(), HongTaApp.screenWidth,
				HongTaApp.screenHeight);
	}

	private void post(final String url, final ImageView imageView, final Bitmap bitmap,
			final ProgressBar progress) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				show(url, imageView, bitmap, progress);
			}
		});
	}

	private void show(String url, ImageView imageView, Bitmap bitmap, ProgressBar progress) {
		// A view with no recorded url gives null here, so its result is also dropped.
		if (!url.equals(views.get(imageView))) {
			return;
		}
		if (progress != null) {
			progress.setVisibility(View.GONE);
		}
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}
}
