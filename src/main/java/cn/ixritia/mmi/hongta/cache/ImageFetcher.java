package cn.ixritia.mmi.hongta.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import cn.ixritia.mmi.hongta.util.Log;
import cn.ixritia.mmi.hongta.util.httputil.HttpProxy;

import java.io.File;
import java.io.IOException;

/**
 * Loads images by url into ImageViews: from memory, else from the downloaded file, else from the
 * network, decoded no larger than the size given.
 */
public class ImageFetcher {

	private static final String TAG = "ImageFetcher";

	private final Context context;
	private final int imageWidth, imageHeight;
	private ImageCache imageCache;
	private Bitmap loadingBitmap;
	private boolean fadeInBitmap = true;
	private volatile boolean exitTasksEarly = false;

	public ImageFetcher(Context context, int imageWidth, int imageHeight) {
		this.context = context;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
	}

	/**
	 * Must run before loadImage, getLocalPathFromUrl or closeCache, which all use the cache.
	 */
	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams params) {
		imageCache = new ImageCache(params);
	}

	public void setImageFadeIn(boolean fadeIn) {
		fadeInBitmap = fadeIn;
	}

	/**
	 * Decoded at full size and shown while each load runs; until it is set, views are left blank.
	 */
	public void setLoadingImage(int resId) {
		loadingBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
	}

	/** While true, loads that have not started yet are dropped. */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		this.exitTasksEarly = exitTasksEarly;
	}

	public String getLocalPathFromUrl(String url) {
		return imageCache.getDiskCacheFile(url).getAbsolutePath();
	}

	public void loadImage(String url, ImageView imageView) {
		if (url == null) {
			return;
		}
		// The tag is set first so that an older task for this view sees the mismatch and drops its
		// result.
		imageView.setTag(url);
		Bitmap bitmap = imageCache.getBitmapFromMemCache(url);
		// A memory hit is shown at once and starts no task.
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageBitmap(loadingBitmap);
		// The thread pool lets several loads run at once instead of queueing behind one another.
		new LoadTask(url, imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Each file is written whole as it is downloaded, so nothing waits to be written; the decoded
	 * images stay for the resume.
	 */
	public void flushCache() {
	}

	public void closeCache() {
		imageCache.clearMemCache();
	}

	/**
	 * The download goes to a ".temp" file and is renamed only once it is whole, so an interrupted
	 * download never sits under the final name.
	 */
	private Bitmap fetch(String url) throws IOException {
		File file = imageCache.getDiskCacheFile(url);
		if (!file.isFile()) {
			File temp = new File(file.getPath() + ".temp");
			HttpProxy proxy = new HttpProxy();
			proxy.saveInputStream(proxy.httpPostToInput(url), temp);
			temp.renameTo(file);
		}
		// Null when the file can't be decoded as an image.
		return ImageResizer.decodeSampledBitmapFromFile(file.getAbsolutePath(), imageWidth,
				imageHeight);
	}

	private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
		private final String url;
		private final ImageView imageView;

		LoadTask(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			// Checked only when the task starts; a fetch already under way runs to its end.
			if (exitTasksEarly) {
				return null;
			}
			try {
				Bitmap bitmap = fetch(url);
				if (bitmap != null) {
					// Cached even if the view has moved on, so the next request for this url hits
					// memory.
					imageCache.addBitmapToCache(url, bitmap);
				}
				return bitmap;
			} catch (IOException e) {
				Log.w(TAG, e.getMessage());
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// The view may have been handed another url in the meantime.
			if (bitmap == null || !url.equals(imageView.getTag())) {
				return;
			}
			imageView.setImageBitmap(bitmap);
			if (fadeInBitmap) {
				AlphaAnimation fade = new AlphaAnimation(0f, 1f);
				// A 200 ms fade.
				fade.setDuration(200);
				imageView.startAnimation(fade);
			}
		}
	}
}
