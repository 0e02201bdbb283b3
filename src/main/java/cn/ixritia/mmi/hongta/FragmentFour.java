/*
 * Shows a vertical, page-by-page news gallery: each news item becomes a full-screen image stacked
 * in a scroll view, and the selected item's title and description sit in a text overlay. On view
 * creation it fills from news rows held by the database helper, or else starts an AsyncTask that
 * fetches the first 20 items over HTTP, stores them, and adds them on the UI thread. A touch
 * listener on the scroll view turns a short tap into showing or hiding the overlay, and a long
 * vertical swipe into a snap to the neighbouring page, asking for 20 more once the last page is
 * passed. The shared isLoading flag keeps each path from starting a fetch while another runs.
 */
package cn.ixritia.mmi.hongta;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixritia.mmi.hongta.cache.CacheManager;
import cn.ixritia.mmi.hongta.db.HongtaOpenHelper;
import cn.ixritia.mmi.hongta.model.News;
import cn.ixritia.mmi.hongta.pref.PreferencesManager;
import cn.ixritia.mmi.hongta.util.httputil.HongtaAsyncHttpClient;
import cn.ixritia.mmi.hongta.util.httputil.HttpProxy;

import com.app.ht.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentFour extends Fragment implements View.OnTouchListener{
	private RelativeLayout contentView;
	/**
	 * Kept in step with data and with the children of contailer, so index i in each list refers to
	 * the same news item.
	 */
	private List<ImageView> viewItems = new ArrayList<ImageView>();
	private List<News> data = new ArrayList<News>();
	/**
	 * Index into data of the page on screen; the gallery's scroll target is always this index
	 * times the screen height.
	 */
	private int currentSelectedIndex = 0;
	/**
	 * Set before every NewsTask starts and cleared in onPostExecute, whatever the outcome.
	 */
	private boolean isLoading = false;
	private ProgressBar progress;
	private HongtaOpenHelper dbHelper;
	/**
	 * Whether the title and description overlay is visible; a tap flips it.
	 */
	private boolean menuShowed = true;
	ScrollView gallery;
	LinearLayout contailer;
	int preY;
	private TextView loadDataError;
	private Animations anims = new Animations();
	private View newsText;
	TextView title, content;
	private int lastNewsId;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (inflater != null) {
			// The view is kept across onCreateView calls and detached from an old parent it still
			// has before reuse, because a View cannot be added to a second parent while attached.
			if (contentView != null) {
				ViewGroup p = (ViewGroup) contentView.getParent();
				if (p != null) {
					p.removeView(contentView);
				}
				return contentView;
			} else {
				// Highest news ID seen so far, read from preferences and raised by addItem.
				lastNewsId = PreferencesManager.getInstance().getLastNewsID();
				contentView = (RelativeLayout) inflater.inflate(R.layout.activity_news, null);
				viewItems.clear();
				System.gc();
				dbHelper = HongtaOpenHelper.getInstance(getActivity());
				List<News> tempdata = dbHelper.getNews();
				// Cached rows build the view with no network request; only an empty cache starts a
				// first-page fetch, whose "0" is sent as the newsId parameter.
				if(tempdata.size() != 0 || isLoading) {
					initHasDataView();
					for (News news : tempdata) {
						addItem(news);
					}
					setNewsContent();
				} else {
					isLoading = true;
					new NewsTask(false).execute("0");
				}
				return contentView;
			}
		}
		return null;
	}

	@Override
	public void onDestroyView() {
		System.gc();
		super.onDestroyView();
	}

	private void initHasDataView() {
		gallery = (ScrollView) contentView.findViewById(R.id.news_gallery);
		newsText = contentView.findViewById(R.id.news_text);
		contailer = (LinearLayout) contentView.findViewById(R.id.news_container);
		title = (TextView) contentView.findViewById(R.id.news_title);
		content = (TextView) contentView.findViewById(R.id.news_content);
		gallery.setOnTouchListener(this);
	}
	
	/**
	 * Adds a centered retry label; a tap removes it and starts a first-page fetch, but only when
	 * no fetch is in progress. The caller sets its text afterwards.
	 */
	private void addNodataTip() {
		Context context = getActivity();
		if (context != null) {
			loadDataError = new TextView(getActivity());
			loadDataError.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!isLoading) {
						contentView.removeView(loadDataError);
						isLoading = true;
						new NewsTask(false).execute("0");
					}
				}
			});
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			contentView.addView(loadDataError, lp);
		}
	}
	
	private void setNewsContent() {
		title.setText(data.get(currentSelectedIndex).title);
		content.setText(data.get(currentSelectedIndex).description);
	}

	// 需要执行多次，请仔细考虑效率
	private void addItem(News news) {
		Context context = getActivity();
		if (context != null) {
			// The saved ID is the largest seen: only an item newer than it replaces it.
			if (news.newsId > lastNewsId) {
				lastNewsId = news.newsId;
				PreferencesManager.getInstance().saveLastNewsID(news.newsId);
			}
			// Each image is exactly one screen tall, so item i starts at y = i * screenHeight,
			// which the snap scrolling in onTouch relies on.
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
						HongTaApp.screenWidth, HongTaApp.screenHeight);
			ImageView img = new ImageView(context);
			img.setBackgroundColor(Color.BLACK);
			img.setScaleType(ImageView.ScaleType.FIT_XY);
			img.setLayoutParams(param);
			viewItems.add(img);
			data.add(news);
			contailer.addView(img, param);
			CacheManager.getInstance(getActivity()).loadImageForNews(news.listImg, img);
		}
	}

	private void scrollUp() {
		News temp = data.get(currentSelectedIndex);
		title.setText(temp.title);
		setNewsContent();
	}

	private void scrollDown() {
		News temp = data.get(currentSelectedIndex);
		title.setText(temp.title);
		setNewsContent();
	}
	
	private void nextPage() {
		// A size that is a multiple of 20 means every response so far held a full page, so more
		// may exist; e.g. 40 items requests items after the newsId of item 39, while 37 shows the
		// no-more toast.
		if(data.size() % 20 == 0  && !isLoading) {
			isLoading = true;
			new NewsTask(true).execute(String.valueOf(data.get(data.size() - 1).newsId));
		} else {
			Toast.makeText(getActivity(), "没有更多新闻了!", Toast.LENGTH_SHORT).show();
		}
	}

	// 手势监听
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (data == null || data.size() == 0) {
			return false;
		}
		// Returning false for ACTION_DOWN and for larger moves lets the ScrollView itself track
		// the finger; ACTION_UP is always consumed here so the snap replaces its fling.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			preY = (int) event.getRawY();
		}
			break;
		case MotionEvent.ACTION_MOVE:
			int currentY = (int) event.getRawY();
			// Moves of five pixels or less are consumed so jitter does not scroll the gallery
			// before a tap is recognised.
			if (Math.abs(currentY - preY) <= 5)// 允许5像素误差
				return true;
			break;
		case MotionEvent.ACTION_UP: {
			int upY = (int) event.getRawY();
			if (Math.abs(upY - preY) <= 5) {//如果偏差在5个像素内，就认为是点击事件 

				if(menuShowed) {
					menuShowed = false;
					newsText.startAnimation(anims.rightAnimation);
					newsText.setVisibility(View.GONE);
				} else {
					menuShowed = true;
					newsText.startAnimation(anims.leftAnimation);
					newsText.setVisibility(View.VISIBLE);
				}
				return true;
			}
			if (upY < preY) {// 向上滚动
				int disc = preY - upY;
				// A swipe must cover more than a third of the screen to change page; with a 1920
				// px screen that is over 640 px, and a shorter swipe snaps back to the current
				// page.
				if (disc > HongTaApp.screenHeight / 3) {
					// At the last page the index stays put while the next page is requested, so
					// the gallery snaps back until the new items arrive; e.g. index 2 scrolls to 2
					// * 1920 = 3840.
					if(currentSelectedIndex == data.size() - 1){
						nextPage();
					} else {
						currentSelectedIndex++;
					}
					gallery.smoothScrollTo(0, currentSelectedIndex * HongTaApp.screenHeight);
					this.scrollDown();
				} else {
					gallery.smoothScrollTo(0, currentSelectedIndex * HongTaApp.screenHeight);
				}
			} else if (upY > preY) {// 向下滚动
				int disc = upY - preY;
				if (disc > HongTaApp.screenHeight / 3) {
					// At the first page a downward swipe keeps index 0 and just snaps back to the
					// top.
					if (currentSelectedIndex > 0)
						currentSelectedIndex--;
					gallery.smoothScrollTo(0, currentSelectedIndex * HongTaApp.screenHeight);
					this.scrollUp();
				} else {
					gallery.smoothScrollTo(0, currentSelectedIndex * HongTaApp.screenHeight);
				}
			}
			return true;
		}
		}
		return false;
	}
	
	/**
	 * Fetches up to 20 news items after the newsId passed as the first parameter; loadMore
	 * separates an append to the gallery from a first load that builds the view.
	 */
	class NewsTask extends AsyncTask<String, String, String> {
		private boolean loadMore = false;
		private List<News> tempData;
		public NewsTask(boolean loadMore) {
			this.loadMore = loadMore;
		}
		
		@Override
		protected void onPreExecute() {
			// Only a first load shows a centered spinner; appending keeps the current page on
			// screen undisturbed.
			if (!loadMore) {
				progress = new ProgressBar(getActivity());
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				contentView.addView(progress, lp);
			}
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... params) {
			try {
				HttpProxy httpProxy = new HttpProxy();
				String result = httpProxy.httpPostContent(HongtaAsyncHttpClient
						.getAbsoluteUrl("/hongta/news?count=20&newsId="+params[0]));
				JSONObject json = new JSONObject(result);
				// getInt throws if status is missing or not a number, which lands in the catch
				// block before tempData is created, so onPostExecute sees null and treats the
				// fetch as empty.
				json.getInt("status");
				JSONArray newsArray = json.getJSONArray("news");
				int length = newsArray.length();
				Gson gson = new Gson();
				tempData = new ArrayList<News>();
				for (int i = 0; i < length; i++) {
					String str = newsArray.get(i).toString();
					News news = gson.fromJson(str, News.class);
					tempData.add(news); 
					// Each parsed item is also written to the database on the background thread,
					// so the next onCreateView can build the view from the cache.
					dbHelper.insertNews(news);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (!loadMore) {
				contentView.removeView(progress);
				// An empty or failed first load shows the retry label instead of the gallery; an
				// empty or failed append changes nothing.
				if (tempData != null && tempData.size() > 0) {
					initHasDataView();
					for (News news : tempData) {
						FragmentFour.this.addItem(news);
					}
					setNewsContent();
				} else {
					FragmentFour.this.addNodataTip();
					if (loadDataError != null) {
						loadDataError.setText("没有获取到数据，点击重新试试");
					}
				}
			} else {
				if (tempData != null && tempData.size() > 0) {
					for (News news : tempData) {
						FragmentFour.this.addItem(news);
					}
					setNewsContent();
				} 
			}
			// Cleared only after items are added, so a swipe during the append cannot start a
			// second request.
			isLoading = false;
			super.onPostExecute(result);
		}
	}
	
	//动画 
	class Animations {
		/**
		 * Slides the overlay in from one full width to the right of its place.
		 */
		Animation leftAnimation;
		/**
		 * Slides the overlay from its place to one full width to the right; the view is then set
		 * GONE.
		 */
		Animation rightAnimation;
		private final int DURATION = 400;//动画时间长度
		
		Animations() {
			leftAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 1.0f, 
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF,0.0f);
			leftAnimation.setDuration(DURATION);
			
			rightAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 
				TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			rightAnimation.setDuration(DURATION);
		}
	}
}
