/*
 * Caches one scaled copy per image URL under soft references and fills ImageViews from it.
 * loadBitmap shows a cached bitmap or blanks the view and starts at most one background task per
 * URL. That task scales a local file or downloads it first, caches the result, and on completion
 * calls loadBitmap again so the view is filled. A purge posted 10 seconds after the latest
 * loadBitmap empties the cache and the task list.
 */
package cn.ixritia.mmi.hongta.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ImageView;

import cn.ixritia.mmi.hongta.HongTaApp;
import cn.ixritia.mmi.hongta.util.BitmapUtil;
import cn.ixritia.mmi.hongta.util.FileManager;
import cn.ixritia.mmi.hongta.util.httputil.HttpProxy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.http.client.ClientProtocolException;

public class SimpleUrlImageCache  {
	private Map<String,SoftReference<Bitmap>> cache;
	private float percent = 0.2f;
	private static final long DELAY_BEFORE_PURGE = 10 * 1000;
	private Handler mPurgeHandler = new Handler();
	Context context;
	private Vector<String> taskId;

	private Runnable mClearCache = new Runnable() {
		public void run() {
			recycle();
		}
	};


	public SimpleUrlImageCache(Context context, int defaultResourceId) {
		this.context = context;
	}
	
	// synchronized: tasks store from their threads while the purge clears on the main one
	private synchronized void toCache(Bitmap target,String url){
		if(cache==null){
			cache = new HashMap<String, SoftReference<Bitmap>>();
		}
		SoftReference<Bitmap> temp = new SoftReference<Bitmap>(target);
		cache.put(url, temp);
	}

	/**
	 * 
	 * @Description: 重新计算过期时间
	 * 
	 */
	private void resetPurgeTimer() {
		mPurgeHandler.removeCallbacks(mClearCache);
		mPurgeHandler.postDelayed(mClearCache, DELAY_BEFORE_PURGE);
	}

	/**
	 * A key stored with a null bitmap, or one whose referent was collected, gives null, which
	 * callers treat as a miss.
	 */
	public synchronized Bitmap getBitmapFromCache(String url) {
		Bitmap bitmap = null;
		if(cache!=null&&cache.containsKey(url)){
			SoftReference<Bitmap> temp =  cache.get(url);
			bitmap = temp.get();
		}
		return bitmap;
	}

	public void loadBitmap(ImageView view, String imgUrl) {
		resetPurgeTimer();
		Bitmap bmp = getBitmapFromCache(imgUrl);
		if (bmp != null) {
			view.setImageBitmap(bmp);
		} else {
			if(taskId==null){
				taskId = new Vector<String>();
			}
			if(!taskId.contains(imgUrl)){
				LoadBitmapTask task = new LoadBitmapTask(view, imgUrl);
				task.execute();
				taskId.add(imgUrl);
			}
			// Cleared on a miss so the view does not keep showing an earlier image while loading.
			view.setImageBitmap(null);
		}
	}

	/**
	 * 
	 * @Description: 回收所有静态图片
	 * 
	 */
	public synchronized void recycle() {
		if(cache!=null){
			cache.clear();
			cache = null;
		}
		if(taskId!=null){
			taskId.clear();
			taskId = null;
		}
		System.gc();
	}
	



	class LoadBitmapTask extends
			AsyncTask<String, String, Bitmap> {
		ImageView view;
		String imgUrl;
		
		LoadBitmapTask(ImageView view, String imgUrl){
			this.view = view;
			this.imgUrl = imgUrl;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// For ...?id=42 the name is 42; without '=' it is the whole URL.
			String name = imgUrl.substring(imgUrl.lastIndexOf("=")+1);
			File f = FileManager.getInstance(
					).getImageSecFile(name + ".sec_sm");
			Bitmap bmp = null;
			if (f.exists()) {
				// The .sec_sm file only marks that the source is on disk; the bitmap is decoded
				// again from the .sec file, scaled toward 20% of the screen (216 px wide on 1080).
				bmp = handleSmallBitmapFromLocal(name);
			}

			if (bmp != null) {
				toCache(bmp, imgUrl);
			} else {
				download(name);
				// A bitmap from the download is only in the cache; onPostExecute looks it up there
				// rather than using this result.
				bmp = null;
			}
			return bmp;
		}
		
		private Bitmap handleSmallBitmapFromLocal(String name){
			File f = FileManager.getInstance(
					).getImageSecFile(name + ".sec");
			Bitmap bmp = BitmapUtil.getSmallBitmap(f.getAbsolutePath(), (int)(
					HongTaApp.screenWidth * percent)
					, (int)(
							HongTaApp
							.screenHeight * percent));
			if (bmp != null) {
				try {
					BitmapUtil.saveBitmap(bmp, f
							.getAbsolutePath() + "_sm");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else{
				bmp = null;
			}
			return bmp;
		}
		
		private void download(String name){
			File f = FileManager.getInstance(
					).createImageTempFile(name + ".temp");
			if (f != null) {

				HttpProxy proxy = new HttpProxy();
				try {
					InputStream input = proxy
							.httpPostToInput(imgUrl);
					proxy.saveInputStream(input, f);
					File newName = FileManager.getInstance(
							).createImageTempFile(name + ".sec");
					// The rename happens only after saving returns; an IOException skips both the
					// rename and caching.
					f.renameTo(newName);
					final Bitmap bmp = handleSmallBitmapFromLocal(name);
					// If decoding fails bmp is null, and the entry stored reads as a miss.
					toCache(bmp, imgUrl);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if(taskId!=null){
				taskId.remove(imgUrl);
			}
			// Calls back into loadBitmap so that the image loaded shows; a failed load is not
			// retried here.
			if (getBitmapFromCache(imgUrl) != null) {
				loadBitmap(view, imgUrl);
			}
		}
	}
	

}
