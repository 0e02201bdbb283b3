/*
 * Shows a full-screen page of three side-by-side vertical galleries, each a column of alternating
 * picture and text pages built from home-page models, with a video surface beneath them. Models
 * come from the local database or, when it has none, from a background request that also stores
 * them, after which init builds the columns. A shared Handler carries messages back from the
 * galleries and the cache: -1 reloads the current picture of every column, and other values
 * refresh one column. When all three columns rest at position 2, the bundled video plays and the
 * galleries fade out. A touch on the video, or stopping the fragment, ends it.
 */
package cn.ixritia.mmi.hongta;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import cn.ixritia.mmi.hongta.cache.BreakCache;
import cn.ixritia.mmi.hongta.db.HongtaOpenHelper;
import cn.ixritia.mmi.hongta.model.HomePageModel;
import cn.ixritia.mmi.hongta.pref.PreferencesManager;
import cn.ixritia.mmi.hongta.util.Log;
import cn.ixritia.mmi.hongta.util.httputil.HongtaAsyncHttpClient;
import cn.ixritia.mmi.hongta.util.httputil.HttpProxy;
import cn.ixritia.mmi.hongta.views.VertionalGallery;

import com.app.ht.R;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 集团介绍页
 */
@SuppressLint("HandlerLeak")
public class FragmentOne extends Fragment implements
		MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {

	/**
	 * Full-screen surface that shows the video. It lies under mainLayout, so the video can only be
	 * seen once the galleries have faded out.
	 */
	private SurfaceView movingView;
	private MediaPlayer mMediaPlayer;
	private SurfaceHolder holder;

	/**
	 * These two flags are set by the player callbacks and cleared by doCleanUp. startVideoPlayback
	 * runs only once both are true.
	 */
	private boolean mIsVideoSizeKnown = false;
	private boolean mIsVideoReadyToBePlayed = false;
	private LinearLayout mainLayout;
	/**
	 * One third of the screen width, truncated: a 1080-pixel screen gives 360, and a 1000-pixel
	 * screen gives 333, leaving one pixel unused.
	 */
	private int everyScreenWidth;
	private ProgressBar progressBar;
	BreakCache breakCache;
	VertionalGallery gallery0;
	VertionalGallery gallery1;
	VertionalGallery gallery2;
	RelativeLayout main;
	TextView nodataView;

	/**
	 * Per-column lists in the same order as the children of container1, container2 and container3,
	 * so a gallery position is also an index here. Even indexes hold ImageViews and odd indexes
	 * hold text pages.
	 */
	private List<View> child1;
	private List<View> child2;
	private List<View> child3;
	/**
	 * Models shown, read from the database or filled by CompanyInfoTask. Model i backs the
	 * children at 2i and 2i+1 of every column.
	 */
	private List<HomePageModel> data;
	private HongtaOpenHelper dbHelper;

	LinearLayout container1;
	LinearLayout container2;
	LinearLayout container3;

	/**
	 * Runs on the main thread. A what of -1 asks for all columns, and any other value goes to
	 * refreshFromGallery as a column index, where only 0, 1 and 2 refresh a column.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				reloadBitmapForInit();
				break;
			default:
				refreshFromGallery(msg.what);
				break;
			}
		};
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root view is built once and kept in main. On later calls it is taken out of an old
		// parent it still has, because a view that still has a parent cannot be attached again.
		View v = null;
		// With no container there is nothing to attach to, so no view is returned.
		if (container == null) {
			v = null;
		} else {
			if (main != null) {
				if (main.getParent() != null) {
					((ViewGroup) main.getParent()).removeView(main);
				}
				v = main;
			} else {
				// On the first call the root is filled before returning by init when the database
				// holds models. Otherwise it stays empty until CompanyInfoTask finishes.
				main = new RelativeLayout(getActivity());
				dbHelper = HongtaOpenHelper.getInstance(getActivity());
				data = dbHelper.getHomePages();
				if (data == null || data.size() == 0) {
					new CompanyInfoTask().execute();
				} else {
					init();
				}
				v = main;
			}
		}
		return v;
	}

	/**
	 * True from startVideo until the video is released, so repeated handler messages while all
	 * columns sit at position 2 start the video only once.
	 */
	private boolean isPlay = false;

	/**
	 * Failure view: a centred text in main. Tapping it removes the text and runs CompanyInfoTask
	 * again, which shows its own progress bar. Nothing is added when the fragment has no activity.
	 */
	private void noDataView() {
		Context c = getActivity();
		if (c != null) {
			nodataView = new TextView(c);
			nodataView.setText("获取企业信息失败，点击重新获");
			nodataView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					main.removeView(nodataView);
					new CompanyInfoTask().execute();
				}
			});
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			main.addView(nodataView, lp);
		}
	}

	/**
	 * Reads data.get(0), so it needs at least one model; both callers check for that first. It
	 * does nothing without an activity. The video surface is added to main before mainLayout, so
	 * the galleries draw above it.
	 */
	private void init() {
		Context c = getActivity();
		if (c != null) {
			everyScreenWidth = (int) (HongTaApp.screenWidth / 3.0);
			mainLayout = new LinearLayout(c);
			mainLayout.setOrientation(LinearLayout.HORIZONTAL);
			initMoveView();
			main.addView(mainLayout, LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			// The cache gets this fragment and the shared handler. It must exist before
			// initChildView, which loads pictures through it.
			breakCache = new BreakCache(this, handler);
			initRootView();
			// Every model adds two children to each column. The first model is then added a second
			// time, the page that closes the loop, and only that copy has its images loaded right
			// away. This gives 2 * (size + 1) children per column.
			for (HomePageModel model : data) {
				initChildView(model, false);
			}
			initChildView(data.get(0), true);
		}
	}

	@Override
	public void onDestroyView() {
		// Cache bitmaps are recycled when the view goes. breakCache stays null if init never ran.
		if (breakCache != null) {
			breakCache.recycle();
		}
		System.gc();
		super.onDestroyView();
	}

	private void initMoveView() {
		movingView = new SurfaceView(getActivity());
		// The surface is screen-sized and added first, so mainLayout, which is added later, covers
		// it.
		main.addView(movingView, HongTaApp.screenWidth, HongTaApp.screenHeight);
		holder = movingView.getHolder();
		holder.setFixedSize(HongTaApp.screenWidth, HongTaApp.screenHeight);
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// ACTION_DOWN stops the video: the player is released, the galleries are shown again and
		// isPlay is reset so the video may replay. Only that action is consumed.
		movingView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean flag = false;
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					break;
				case MotionEvent.ACTION_DOWN:
					releaseMediaPlayer();
					showMainLayout();
					isPlay = false;
					flag = true;
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				}
				return flag;
			}
		});
	}

	/**
	 * Builds columns 0, 1 and 2, each a gallery holding one vertical container a third of the
	 * screen wide and screen-high. The second gallery argument is the same column number that
	 * refreshFromGallery and breakCache use.
	 */
	private void initRootView() {
		// The child count passed to each gallery is data.size() + 1, which matches the extra copy
		// of the first model added in init.
		final int childCount = data.size();
		child1 = new ArrayList<View>();
		child2 = new ArrayList<View>();
		child3 = new ArrayList<View>();
		gallery0 = new VertionalGallery(getActivity(), 0, childCount + 1);
		gallery0.setId(R.id.fragment_one_gallery0);
		gallery0.setHandler(handler);
		container1 = new LinearLayout(getActivity());
		container1.setOrientation(LinearLayout.VERTICAL);
		gallery0.addView(container1, everyScreenWidth, HongTaApp.screenHeight);
		mainLayout.addView(gallery0);

		gallery1 = new VertionalGallery(getActivity(), 1, childCount + 1);
		gallery1.setId(R.id.fragment_one_gallery1);
		gallery1.setHandler(handler);
		container2 = new LinearLayout(getActivity());
		container2.setOrientation(LinearLayout.VERTICAL);
		gallery1.addView(container2, everyScreenWidth, HongTaApp.screenHeight);
		mainLayout.addView(gallery1);

		gallery2 = new VertionalGallery(getActivity(), 2, childCount + 1);
		gallery2.setId(R.id.fragment_one_gallery2);
		gallery2.setHandler(handler);
		container3 = new LinearLayout(getActivity());
		container3.setOrientation(LinearLayout.VERTICAL);
		gallery2.addView(container3, everyScreenWidth, HongTaApp.screenHeight);
		mainLayout.addView(gallery2);
	}

	/**
	 * Adds one model's picture page and then its text page to each column, so the picture lands at
	 * an even index and its text at the next odd one. With isLastPage the three pictures load now;
	 * the others are loaded by the handler paths when their position comes up.
	 */
	private void initChildView(HomePageModel model, final boolean isLastPage) {
		ImageView img0 = new ImageView(getActivity());
		img0.setScaleType(ScaleType.FIT_XY);
		img0.setBackgroundColor(Color.WHITE);
		ImageView img1 = new ImageView(getActivity());
		img1.setScaleType(ScaleType.FIT_XY);
		ImageView img2 = new ImageView(getActivity());
		img2.setScaleType(ScaleType.FIT_XY);
		img1.setBackgroundColor(Color.WHITE);
		img2.setBackgroundColor(Color.WHITE);
		LinearLayout templayout0 = getitem(model, 0);
		LinearLayout templayout1 = getitem(model, 1);
		LinearLayout templayout2 = getitem(model, 2);
		container1.addView(img0, everyScreenWidth, HongTaApp.screenHeight);
		container2.addView(img1, everyScreenWidth, HongTaApp.screenHeight);
		container3.addView(img2, everyScreenWidth, HongTaApp.screenHeight);
		child1.add(img0);
		child2.add(img1);
		child3.add(img2);
		container1.addView(templayout0, everyScreenWidth,
				HongTaApp.screenHeight);
		container2.addView(templayout1, everyScreenWidth,
				HongTaApp.screenHeight);
		container3.addView(templayout2, everyScreenWidth,
				HongTaApp.screenHeight);
		child1.add(templayout0);
		child2.add(templayout1);
		child3.add(templayout2);
		if (isLastPage) {
			breakCache.loadBitmap(img0, 0, model.getImg());
			breakCache.loadBitmap(img1, 1, model.getImg());
			breakCache.loadBitmap(img2, 2, model.getImg());
		}
	}

	private LinearLayout getitem(HomePageModel model, int position) {
		LinearLayout temp = new LinearLayout(getActivity());
		temp.setPadding(20, 100, 20, 0);
		temp.setBackgroundColor(this.getResources().getColor(R.color.white));
		temp.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(getActivity());
		title.setTextSize(20);
		// The ids 1 and 2 repeat in every text page, so a lookup by these ids is only unique
		// inside one page.
		title.setId(1);
		TextView content = new TextView(getActivity());
		content.setId(2);
		if (position == 0) {
			title.setText(model.getTitle1());
			content.setText(model.getText1());
		} else if (position == 1) {
			title.setText(model.getTitle2());
			content.setText(model.getText2());
		} else if (position == 2) {
			title.setText(model.getTitle3());
			content.setText(model.getText3());
		}

		ImageView breakLine = new ImageView(getActivity());
		if (position == 0) {
			breakLine.setBackgroundColor(this.getResources().getColor(
					R.color.qiye_break_line_color_0));
		} else if (position == 1) {
			breakLine.setBackgroundColor(this.getResources().getColor(
					R.color.qiye_break_line_color_1));
		} else if (position == 2) {
			breakLine.setBackgroundColor(this.getResources().getColor(
					R.color.qiye_break_line_color_2));
		}

		title.setTextColor(this.getResources().getColor(R.color.black));
		content.setTextColor(this.getResources().getColor(R.color.gray));
		temp.addView(title);
		temp.addView(breakLine, everyScreenWidth, 5);
		temp.addView(content);
		return temp;
	}

	// 加载三列当前位置的图片
	private void reloadBitmapForInit() {
		gallery0.checkResize();
		gallery1.checkResize();
		gallery2.checkResize();
		int position1 = gallery0.getCurrentPosition();
		int position2 = gallery1.getCurrentPosition();
		int position3 = gallery2.getCurrentPosition();
		// Only even positions are pictures, so nothing is loaded on a text page. Position p maps
		// to model p/2, so with three models position 4 loads data.get(2). A position equal to
		// initPosition takes data.get(0) instead.
		if (position1 % 2 == 0) {
			ImageView img;
			HomePageModel model;
			if (position1 == gallery0.initPosition) {
				model = data.get(0);
				img = (ImageView) child1.get(position1);
			} else {
				model = data.get(position1 / 2);
				img = (ImageView) child1.get(position1);
			}
			breakCache.loadBitmap(img, 0, model.getImg());
		}

		if (position2 % 2 == 0) {
			ImageView img;
			HomePageModel model;
			if (position2 == gallery1.initPosition) {
				model = data.get(0);
				img = (ImageView) child2.get(position2);
			} else {
				model = data.get(position2 / 2);
				img = (ImageView) child2.get(position2);
			}
			breakCache.loadBitmap(img, 1, model.getImg());
		}

		if (position3 % 2 == 0) {
			ImageView img;
			HomePageModel model;
			if (position3 == gallery2.initPosition) {
				model = data.get(0);
				img = (ImageView) child3.get(position3);
			} else {
				model = data.get(position3 / 2);
				img = (ImageView) child3.get(position3);
			}
			breakCache.loadBitmap(img, 2, model.getImg());
		}

	}

	// 三列都停在第二页时播放视频，并刷新滑动那一列的图片
	private void refreshFromGallery(int position) {
		int position1 = gallery0.getCurrentPosition();
		int position2 = gallery1.getCurrentPosition();
		int position3 = gallery2.getCurrentPosition();
		// The video needs every column at position 2, the picture of data.get(1). With fewer than
		// two models, neither branch starts it.
		if (data.size() == 2) {
			if (position1 == 2 && position2 == 2 && position3 == 2) {
				startVideo();
			}
		} else {
			if (data.size() > 2 && position1 == 2 && position2 == 2
					&& position3 == 2) {
				startVideo();
			}
		}

		// Only the column named by the message is refreshed. Its picture at initPosition gets
		// data.get(0), and an even position below initPosition gets model p/2. Odd positions and
		// positions above initPosition are left as they are.
		if (position == 0) {
			int mid = gallery0.initPosition;
			if (position1 == mid) {
				ImageView view1 = (ImageView) child1.get(position1);
				HomePageModel model = data.get(0);
				breakCache.loadBitmap(view1, 0, model.getImg());
			} else if (position1 < mid) {
				if (position1 % 2 == 0) {
					ImageView view1 = (ImageView) child1.get(position1);
					HomePageModel model = data.get(position1 / 2);
					breakCache.loadBitmap(view1, 0, model.getImg());
				}
			}
			gallery0.checkResize();
		} else if (position == 1) {
			int mid = gallery1.initPosition;
			if (position2 == mid) {
				ImageView view2 = (ImageView) child2.get(position2);
				final HomePageModel model = data.get(0);
				breakCache.loadBitmap(view2, 1, model.getImg());
			} else if (position2 < mid) {
				if (position2 % 2 == 0) {
					ImageView view2 = (ImageView) child2.get(position2);
					final HomePageModel model = data.get(position2 / 2);
					breakCache.loadBitmap(view2, 1, model.getImg());
				}
			}
			gallery1.checkResize();
		} else if (position == 2) {
			int mid = gallery2.initPosition;
			if (position3 == mid) {
				ImageView view3 = (ImageView) child3.get(position3);
				final HomePageModel model = data.get(0);
				breakCache.loadBitmap(view3, 2, model.getImg());
			} else if (position3 < mid) {
				if (position3 % 2 == 0) {
					ImageView view3 = (ImageView) child3.get(position3);
					final HomePageModel model = data.get(position3 / 2);
					breakCache.loadBitmap(view3, 2, model.getImg());
				}
			}
			gallery2.checkResize();
		}
	}

	/**
	 * Leaving the screen ends any video and brings the galleries back, so the fragment comes back
	 * in its normal state.
	 */
	@Override
	public void onStop() {
		releaseMediaPlayer();
		showMainLayout();
		doCleanUp();
		// the released video may start again
		isPlay = false;
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/*
	 * MediaPlayer
	 */

	private void releaseMediaPlayer() {
		// Can be called when no player exists. The field is set to null, so a second call does
		// nothing.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	/**
	 * isPlay keeps a second player from being made, since handler messages may arrive again while
	 * the columns stay at position 2.
	 */
	private void startVideo() {
		if (!isPlay) {
			isPlay = true;
			initVideo();
		}
	}

	/**
	 * Fades the galleries from opaque to clear over 1000 ms, then sets them GONE, so the video
	 * under them is seen and receives touches.
	 */
	private void dismissMainLayout() {
		mainLayout.clearAnimation();
		AlphaAnimation animation = new AlphaAnimation(1, 0);
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mainLayout.setVisibility(View.GONE);
			}
		});
		animation.setDuration(1000);
		mainLayout.setAnimation(animation);
		animation.startNow();
	}

	/**
	 * Cancels any running fade before making the galleries visible. mainLayout is null until init
	 * runs, hence the check.
	 */
	private void showMainLayout() {
		if (mainLayout != null) {
			mainLayout.clearAnimation();
			mainLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Loads hongta.mp4 from the app assets by its offset and length within the asset file, and
	 * draws to the surface's holder. prepare() blocks until the player is ready. An IOException is
	 * printed and playback does not start.
	 */
	private void initVideo() {
		doCleanUp();
		try {
			AssetFileDescriptor fileDescriptor = getActivity().getAssets()
					.openFd("hongta.mp4");
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(),
					fileDescriptor.getStartOffset(), fileDescriptor.getLength());
			// The asset descriptor may be closed as soon as setDataSource returns, since the
			// player has taken what it needs from it.
			fileDescriptor.close();
			mMediaPlayer.setDisplay(holder);
			mMediaPlayer.prepare();
			mMediaPlayer.setOnBufferingUpdateListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnVideoSizeChangedListener(this);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Resets both readiness flags before a new player is set up, and on stop.
	 */
	private void doCleanUp() {
		mIsVideoReadyToBePlayed = false;
		mIsVideoSizeKnown = false;
	}

	/*
	 * SurfaceHolder
	 */

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/*
	 * MediaPlayer
	 */

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, final int width,
			final int height) {
		Log.v("onVideoSizeChanged", "onVideoSizeChanged called");
		// A zero width or height is logged and ignored, so the size flag keeps its earlier value.
		if (width == 0 || height == 0) {
			Log.e("onVideoSizeChanged", "invalid video width(" + width
					+ ") or height(" + height + ")");
			return;
		}
		mIsVideoSizeKnown = true;
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
			startVideoPlayback();
		}
	}

	/**
	 * Preparing also counts as knowing the size, so playback can start here without waiting for
	 * onVideoSizeChanged.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		mIsVideoReadyToBePlayed = true;
		mIsVideoSizeKnown = true;
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
			startVideoPlayback();
		}
	}

	/**
	 * At the end of the video the galleries return and the player is freed. isPlay is reset so the
	 * video plays again when the columns next meet at position 2.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		isPlay = false;
		showMainLayout();
		releaseMediaPlayer();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	/**
	 * Pins the surface to the screen size, starts the player, then fades the galleries out to
	 * reveal it.
	 */
	private void startVideoPlayback() {
		holder.setFixedSize(HongTaApp.screenWidth, HongTaApp.screenHeight);
		mMediaPlayer.start();
		dismissMainLayout();
	}

	/**
	 * Sends every column back through its gallery's resetPosition. Columns not yet built are
	 * skipped.
	 */
	protected void resetPosition() {
		Log.i("MainActivity", "one________reset");
		resetVertionalGalleryPosition(gallery0);
		resetVertionalGalleryPosition(gallery1);
		resetVertionalGalleryPosition(gallery2);
	}

	private void resetVertionalGalleryPosition(VertionalGallery gallery) {
		if (gallery != null) {
			Log.i("MainActivity", "one________reset________dfgh");
			gallery.resetPosition();
		}
	}

	/**
	 * Fetches the models when the database has none. onPreExecute shows a centred progress bar in
	 * main, doInBackground requests and stores the models, and onPostExecute removes the bar and
	 * builds either the page or the failure view.
	 */
	class CompanyInfoTask extends AsyncTask<String, String, String> {

		Gson gson = new Gson();

		public CompanyInfoTask() {

		}

		@Override
		protected void onPreExecute() {
			progressBar = new ProgressBar(getActivity());
			LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			main.addView(progressBar, lp);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// Any network, parsing or database failure is printed and swallowed, so onPostExecute
			// sees only what was added to data before the failure.
			try {
				handleHomePageModel();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		private void handleHomePageModel() throws ClientProtocolException,
				IOException, JSONException {
			String initUrl = HongtaAsyncHttpClient
					.getAbsoluteUrl("/hongta/init");
			// The device MAC, when known, is sent as the mac query parameter.
			if (HongTaApp.MAC != null) {
				initUrl += "?mac=" + HongTaApp.MAC;
			}
			HttpProxy proxy = new HttpProxy();
			String result = proxy.httpPostContent(initUrl);
			JSONObject json = new JSONObject(result);
			int status = json.getInt("status");
			// Nothing is stored unless the status is 200. Other values leave data as it was, and
			// the failure view then appears if data is empty.
			if (status == 200) {
				int qrPointsGain = json.getInt("qrCodeIntegral");
				int openPointsGain = json.getInt("openDayIntegral");
				// The two point values are saved in preferences and also copied into HongTaApp's
				// static fields.
				PreferencesManager.getInstance().saveDefaultPointsGain(
						qrPointsGain, openPointsGain);
				HongTaApp.qrPointsGain = qrPointsGain;
				HongTaApp.openPointsGain = openPointsGain;
				JSONArray homePage = json.getJSONArray("homePages");
				// Each array element is turned back into JSON text and mapped onto HomePageModel
				// by Gson. It is then written to the database and appended to data, in array
				// order.
				for (int i = 0; i < homePage.length(); i++) {
					String str = homePage.get(i).toString();
					HomePageModel pageModel = gson.fromJson(str,
							HomePageModel.class);
					dbHelper.insertHomePage(pageModel);
					data.add(pageModel);
				}
			}
		}

		@Override
		protected void onPostExecute(String result) {
			main.removeView(progressBar);
			// An empty list after the request, whatever the cause, shows the failure view.
			if (data.size() == 0) {
				noDataView();
			} else {
				init();
			}
			super.onPostExecute(result);
		}

	}
}
