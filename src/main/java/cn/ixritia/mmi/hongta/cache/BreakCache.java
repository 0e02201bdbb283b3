/*
 * Splits an image into three equal-width vertical strips and caches each under its URL with the
 * strip number 0, 1 or 2 appended, held by soft references. loadBitmap shows a cached strip; on a
 * miss it starts one background task per URL. That task decodes a local scaled file, or downloads
 * the image when none can be read, then sends the constructor's handler a message. Each loadBitmap
 * call pushes back a 10-second timer that empties the cache and the pending-task list.
 */
package cn.ixritia.mmi.hongta.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import cn.ixritia.mmi.hongta.FragmentOne;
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

/**
 * 图片按宽度切成三份缓存，键为 url + 份号
 * 
 */
public class BreakCache{
	private Map<String,SoftReference<Bitmap>> cache;
	private float percent = 0.3f;
	private static final long DELAY_BEFORE_PURGE = 10 * 1000;
	private Handler mPurgeHandler = new Handler();
	 /**
	  * Receives an empty message with what = -1 after each task finishes, whether or not anything
	  * was cached.
	  */
	 private Handler handler;
	FragmentOne one;
	/**
	 * URLs with a task in flight, keyed without the strip number, so requests for the other strips
	 * of the same image start no second task.
	 */
	private Vector<String> taskId;

	private Runnable mClearCache = new Runnable() {
		public void run() {
			recycle();
		}
	};


	public BreakCache(FragmentOne one, Handler handler) {
		this.one = one;
		this.handler = handler;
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
		// Removing first keeps a single pending purge, so clearing happens 10 seconds after the
		// latest request.
		mPurgeHandler.removeCallbacks(mClearCache);
		mPurgeHandler.postDelayed(mClearCache, DELAY_BEFORE_PURGE);
	}

	public synchronized Bitmap getBitmapFromCache(String url) {
		Bitmap bitmap = null;
		
		if(cache!=null&&cache.containsKey(url)){
			SoftReference<Bitmap> temp =  cache.get(url);
			bitmap = temp.get();
		}
		return bitmap;
	}

	public void loadBitmap(ImageView view, int part, String imgUrl) {
		resetPurgeTimer();
		Bitmap bmp = getBitmapFromCache(imgUrl+part);
		if (bmp != null) {
			view.setImageBitmap(bmp);
		} else {
			if(taskId==null){
				taskId = new Vector<String>();
			}
			if(!taskId.contains(imgUrl)){
				LoadBitmapTask task = new LoadBitmapTask(view,part,imgUrl);
				task.execute();
				taskId.add(imgUrl);
			}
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
		int part;
		
		LoadBitmapTask(ImageView view, int part, String imgUrl){
			this.view = view;
			this.part = part;
			this.imgUrl = imgUrl;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Log.d("doInBackground", "doInBackground][");
			// The file name is the text after the last '=': for ...?id=42 it is 42, and with no
			// '=' lastIndexOf gives -1 so the whole URL is used.
			String name = imgUrl.substring(imgUrl.lastIndexOf("=")+1);
			File f = FileManager.getInstance(
					).getImageSecFile(name + ".sec_sm");
			Bitmap bitmap = null;
			if (f.exists()) {
				bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
				// If the scaled file exists but cannot be decoded, it is rebuilt from the full
				// .sec file.
				if(bitmap==null){
					bitmap = handleSmallBitmapFromLocal(name);
				}
			}

			if (bitmap != null) {
				breakBitmap(bitmap);
			} else {
				// A download only writes files and caches nothing; the strips appear when a later
				// loadBitmap finds the .sec_sm file.
				download(name);
			}
			return null;
		}
		
		private void breakBitmap(Bitmap bitmap){
			// Each strip is a truncated third of the width: a 301-pixel image gives 100-pixel
			// strips at x = 0, 100 and 200, leaving column 300 in none.
			int everyWidth = (int)(bitmap.getWidth()/3.0);
			//左
			Bitmap temp1 = Bitmap.createBitmap(bitmap, everyWidth*0, 0, everyWidth, bitmap.getHeight());
			toCache(temp1 , imgUrl+0);
			//中
			Bitmap temp2 = Bitmap.createBitmap(bitmap, everyWidth*1, 0, everyWidth, bitmap.getHeight());
			toCache(temp2 , imgUrl+1);
			//右
			Bitmap temp3 = Bitmap.createBitmap(bitmap, everyWidth*2, 0, everyWidth, bitmap.getHeight());
			toCache(temp3 , imgUrl+2);
			bitmap.recycle();
		}
		
		private Bitmap handleSmallBitmapFromLocal(String name){
			File f = FileManager.getInstance(
					).getImageSecFile(name + ".sec");
			// Decodes the .sec file scaled toward 30% of the screen (324 px wide on a 1080-pixel
			// screen) and saves it to that path plus _sm.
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
		
		private Bitmap download(String name){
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
					// Renamed only after saveInputStream returns; an exception skips both the
					// rename and the scaling.
					f.renameTo(newName);
					handleSmallBitmapFromLocal(name);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if(taskId!=null){
				taskId.remove(imgUrl);
			}
			handler.sendEmptyMessage(-1);
		}
	}
	

}
