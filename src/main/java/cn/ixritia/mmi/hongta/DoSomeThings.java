/*
 * Shows server activities as a horizontally scrolling strip of overlapping MaskImage tiles,
 * fetched five at a time. onCreate builds the layout and starts a Task. The Task's onPostExecute
 * shows an empty message, builds the first tiles with initChildView, or appends tiles with
 * addMore. Once tiles exist, lifting a finger on the gallery starts a 100 ms poll; when scrolling
 * has stopped at the right edge, nextPage requests more using the last item's sequence. isLoading
 * allows only one Task at a time, and each tile's view id is its data index plus one, which
 * onTouch uses to find neighbouring items.
 */
package cn.ixritia.mmi.hongta;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixritia.mmi.hongta.cache.CacheManager;
import cn.ixritia.mmi.hongta.model.ActiveModel;
import cn.ixritia.mmi.hongta.pref.PreferencesManager;
import cn.ixritia.mmi.hongta.util.AndroidUtil;
import cn.ixritia.mmi.hongta.util.httputil.HongtaAsyncHttpClient;
import cn.ixritia.mmi.hongta.util.httputil.HttpProxy;
import cn.ixritia.mmi.hongta.views.HorizontalGallery;
import cn.ixritia.mmi.hongta.views.MaskImage;

import com.app.ht.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoSomeThings extends Activity implements View.OnClickListener, View.OnTouchListener{

	/**
	 * 距离顶部的距离
	 */
	private static int topx = (int)(HongTaApp.screenHeight / 2.593);
	
	/**
	 * 每个子控件可视的长度
	 */
	private static int w = HongTaApp.screenHeight - topx;

	private HorizontalGallery scrollView;
	
	/**
	 * 包含所有活动的容器
	 */
	private LinearLayout container;
	
	LinearLayout.LayoutParams pmNormal;
	/**
	 * Root layout holding the gallery, the back button, the first-load spinner and the empty-state
	 * text.
	 */
	RelativeLayout parent;
	
	/**
	 * 可见的子控件
	 */
	private Vector<MaskImage> visible;
	
	/**
	 * 下一个活动距离屏幕左边距
	 */
	private int marginLeft = -100 ;
	
	/**
	 * Set before a Task starts and cleared in onPostExecute, so loadData and nextPage never start
	 * a second request while one is pending.
	 */
	private boolean isLoading = false;
	
	/**
	 * Replaced by the first page's list, then appended to by addMore; the item at index i belongs
	 * to the tile whose id is i + 1.
	 */
	private List<ActiveModel> data;
	
	/**
	 * 用于记录最后一个控件的id
	 */
	private int lastID;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The root must exist before initMainView, which adds the gallery and back button to it.
		parent = new RelativeLayout(this);
		initMainView();
		setContentView(parent);
		// Starting with an empty list makes onPostExecute treat the first result as the first
		// load.
		data = new ArrayList<ActiveModel>();
		loadData();
		super.onCreate(savedInstanceState);

	}

	private void loadData(){
		if(!isLoading ){
			isLoading = true;
			// Sequence "0" asks for the first page; loadMore false shows the centered spinner.
			new Task(false).execute("0");
		}
	}

	TextView noDataView;
	
	private void noDataView(){
		noDataView = new TextView(this);
		noDataView.setText("暂不开放，敬请关注");
		// The empty listener makes the text clickable, so taps on it are taken and do nothing.
		noDataView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		parent.addView(noDataView,lp);
	}
	
	private void initMainView(){
		// Clears the image cache before any tiles are built.
		CacheManager.getInstance(this).clearCache();
		scrollView = new HorizontalGallery(this);
		container = new LinearLayout(this);
		container.setBackgroundColor(Color.BLACK);
		container.setOrientation(LinearLayout.HORIZONTAL);
		scrollView.addView(container, new LinearLayout.LayoutParams(HongTaApp.screenWidth,HongTaApp.screenHeight));
		parent.addView(scrollView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		ImageView back = new ImageView(this);
		back.setImageResource(R.drawable.new_back);
		back.setId(R.id.back);
		back.setOnClickListener(this);
		LayoutParams backParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		backParams.topMargin = backParams.leftMargin = AndroidUtil.DisplayUtil.dpToPx(getResources(), 4);
		parent.addView(back, backParams);
	}
	
	private void initChildView(){
		
		// CacheManager is set to one thread before the tile images are queued.
		CacheManager.getInstance(this).setThreadCount(1);
		
		visible = new Vector<MaskImage>();

		int lastActivityID = PreferencesManager.getInstance().getLastActivityID();
		
		for (int i = 0; i < data.size(); i++) {
			ActiveModel model = data.get(i);
			// Compared with the value read before the loop, so every model above it is saved in
			// turn; the stored value ends as the last such id in list order.
			if(model.activityId > lastActivityID){
				PreferencesManager.getInstance().saveLastActivityID(model.activityId);
			}
			if(i == 0 ){
				// First tile spans 0 to topx + marginLeft; e.g. 493 - 100 = 393.
				final MaskImage mask = new MaskImage(this,0,topx + marginLeft,model);
				mask.setId(i + 1);
				mask.setOnClickListener(this);
				mask.setOnTouchListener(this);
				mask.setScaleType(ScaleType.FIT_XY);
				CacheManager.getInstance(this).loadImageForActivite(model.listImg, mask);
				LinearLayout.LayoutParams firstParma = new LinearLayout.LayoutParams(
						HongTaApp.screenHeight,
						HongTaApp.screenHeight);
				firstParma.setMargins(marginLeft, 0, 0, 0);
				visible.add(mask);
				container.addView(mask, firstParma);
			}else {
				// E.g. w 787, topx 493, marginLeft -100: i = 1 gives 687 to 1180, i = 2 gives 1474
				// to 1967.
				int leftX = w + marginLeft + (i-1)* w;
				int rightX = topx + marginLeft + w * i;
				final MaskImage mask = new MaskImage(this,leftX,rightX,model);
				mask.setId(i+1);
				mask.setOnClickListener(this);
				mask.setOnTouchListener(this);
				CacheManager.getInstance(this).loadImageForActivite(model.listImg, mask);
				LinearLayout.LayoutParams parma = new LinearLayout.LayoutParams(HongTaApp.screenHeight, HongTaApp.screenHeight);
				// Each tile is screenHeight wide but overlaps the previous one by topx, so it adds
				// exactly w to the strip, matching the w step in leftX and rightX.
				parma.setMargins(-topx, 0, 0, 0);
				visible.add(mask);
				container.addView(mask, parma);
			}
			lastID = i;
			
		}
		// The gallery's touch listener is installed only once tiles exist.
		setListener();
	}
	
	/**
	 * Continues the strip with the same bounds formulas; e.g. lastID 4 and five new models give i
	 * = 5..9, more indexes 0..4 and view ids 6..10.
	 */
	private void addMore(List<ActiveModel> more){
		int max = lastID + 1 + more.size();
		int temp = lastID + 1;
		int lastActivityID = PreferencesManager.getInstance().getLastActivityID();
		for (int i = lastID + 1; i < max; i++) {
			int leftX = w + marginLeft + (i - 1) * w;
			int rightX = topx + marginLeft + w * i;
			ActiveModel model = more.get(i - temp);
			if(model.activityId > lastActivityID){
				PreferencesManager.getInstance().saveLastActivityID(model.activityId);
			}
			final MaskImage mask = new MaskImage(this,leftX,rightX,model);
			mask.setId(i+1);
			mask.setOnClickListener(this);
			mask.setOnTouchListener(this);
			CacheManager.getInstance(this).loadImageForActivite(model.listImg, mask);
			LinearLayout.LayoutParams parma = new LinearLayout.LayoutParams(HongTaApp.screenHeight, HongTaApp.screenHeight);
			parma.setMargins(-topx, 0, 0, 0);
			visible.add(mask);
			data.add(model);
			container.addView(mask, parma);
			lastID = i;
		}
	}
	/**
	 * 下一页
	 */
	private void nextPage(){
		if(!isLoading){
				// Asks again only when the list is a multiple of five, the page size requested;
				// e.g. 12 items means the last page was short, so nothing is fetched.
				if(data.size() % 5 == 0){
					isLoading = true;
					// The last item's sequence is the starting point for the next page.
					new Task(true).execute(String.valueOf(data.get(data.size() - 1).sequence));
				}
		}
		
	}
	
	
	/**
	 * Scroll offset from the previous poll; an unchanged value means scrolling has stopped.
	 */
	int initPosition = 0;
	
	private void getRightItemView(int x){
		 // Records where scrolling stands now, and checks again after 100 ms.
		 initPosition = scrollView.getScrollX();
		 scrollView.postDelayed(scrollerTask, 100);
		
	}
	
	/**
	 * 滚动停止后检查是否到达末尾
	 */
	Runnable scrollerTask = new Runnable() {
	    // Re-posts itself every 100 ms while the offset keeps changing; one unchanged interval
	    // counts as stopped and leads to checkNextPage.
	    public void run() {
	    	int newPosition = scrollView.getScrollX();
	        if(initPosition - newPosition == 0){
	        	checkNextPage();
	        }else{
	            initPosition = scrollView.getScrollX();
	            scrollView.postDelayed(scrollerTask, 100);
	        }
	   }
	};
	
	private void setListener(){
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Reacts only to finger lift; returning false lets the gallery still scroll and
				// fling.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					getRightItemView(scrollView.getScrollX());
				}
				return false;
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.back){
			finish();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Tiles overlap, so a touch on one tile may belong to a neighbour. For a tile with id 3
		// (index 2), a left hit opens data[1], a middle hit its own model and a right hit data[3]
		// if it exists. Every event except a middle lift is consumed.
		MaskImage mask = (MaskImage)v;
		boolean result = true;
		if(event.getAction() == MotionEvent.ACTION_UP){
			int r = checkClick(event.getX(), event.getY());
			if(r == 0){
				ActiveModel m = mask.model;
				onItemClick(m);
				result = false;
			}else{
				if(r == -1){
					int index = mask.getId() - 2;
					if(index >= 0){
						ActiveModel m = data.get(index);
						onItemClick(m);
					}
				}else{
					int index = mask.getId();
					if(index <= data.size() - 1){
						ActiveModel m = data.get(index);
						onItemClick(m);
					}
				}
			}
		}
		return result;
	}
	
	
	
	//active_tyle	1：转发游戏 2：评论游戏 3:投票 4:领奖
	private void onItemClick(ActiveModel model){
		// Types not matched below open WaterFallActivity.
		Intent i = new Intent(DoSomeThings.this, WaterFallActivity.class);
		if(model.activityType == ActiveModel.TYPE_WEIBO){
			i.setClass(DoSomeThings.this, WeiboForwardActivity.class);
		}else if(model.activityType == ActiveModel.TYPE_VOTE){
			i.setClass(DoSomeThings.this, VoteActivity.class);
		}else if(model.activityType == ActiveModel.TYPE_ACTIVE){
			i.setClass(DoSomeThings.this, ActiveGetLuck.class);
		}
		i.putExtra("activityName", model.activityName);
		// The name is sent under both keys.
		i.putExtra("desc", model.activityName);
		i.putExtra("activityId", model.activityId);
		startActivity(i);
	}
	
	/**
	 * 
	 * @param x
	 * @param y
	 * @return 0为选中中间，1为右边，-1为左边
	 */
	private int checkClick(float x, float y){
		// Two slanted lines split the tile. With topx 493 and screenHeight 1280: at x = 100, y
		// below 1019 is left; at x = 900 the left bound is negative and y above 985 is right.
		int i = 0;
		float normalY = 2.593F * (topx - x);
		if(y < normalY){
			i = -1;
		}else{
			normalY = 2.593F * (HongTaApp.screenHeight - x);
			if(y > normalY){
				
				i = 1;
			}else{
				i = 0;
			}
		}
		return i;
	}

	/**
	 * Container width plus gallery padding, recomputed on each check.
	 */
	private int childLength;
	
	@Override
	protected void onPause() {
		// Images are released and a collection requested whenever the screen is left.
		CacheManager.getInstance(this).recycleForActivite();
		System.gc();
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		// visible stays null if no tiles were ever built.
		if(visible != null){
			visible.clear();
		}
		CacheManager.getInstance(this).recycleForActivite();
		System.gc();
		super.onDestroy();
	}
	
	private void checkNextPage(){
		Rect outRect = new Rect();
		scrollView.getDrawingRect(outRect);
		childLength = container.getWidth() + scrollView.getPaddingLeft() + scrollView.getPaddingRight();
		int right = outRect.right;
		// Only an exact match means the visible right edge sits at the end of the strip.
		if( childLength == right ){
			//下一页
			nextPage();

		}
	}
	
	/**
	 * Takes the sequence to start from; loadMore decides whether the centered spinner is shown.
	 */
	class Task extends AsyncTask<String, String, String> {

		ProgressBar progress;

		boolean loadMore = false;
		
		/**
		 * Stays null if the request or parsing fails before the list is created; onPostExecute
		 * checks for this.
		 */
		List<ActiveModel> tempData;
		
		Gson gson;
		
		public Task(boolean loadMore){
			this.loadMore = loadMore;
			gson = new Gson();
		}
		
		@Override
		protected void onPreExecute() {
			if(!loadMore){
				progress  = new ProgressBar(DoSomeThings.this);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				parent.addView(progress,lp);
			}
			super.onPreExecute();
		};

		@Override
		protected String doInBackground(String... params) {
			try {
				String result = new HttpProxy().httpPostContent(HongtaAsyncHttpClient
						.getAbsoluteUrl("/hongta/showActives?count=5&sequence=" + params[0]));
				JSONObject json = new JSONObject(result);
				// The value is not used, but getInt throws if "status" is absent, landing in the
				// catch with tempData still null.
				json.getInt("status");
				JSONArray actives = json.getJSONArray("actives");				

				tempData = new ArrayList<ActiveModel>();

				for (int index = 0 ; index < actives.length(); index++) {
					String str = actives.get(index).toString();
						ActiveModel model = gson.fromJson(str, ActiveModel.class);
						tempData.add(model);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Results go through tempData, not the return value.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if(!loadMore){
				parent.removeView(progress);
			}
			// Nothing loaded and nothing received shows the empty text; data present but nothing
			// new shows a toast and releases images.
			if(data.size() == 0 && (tempData == null || tempData.size() == 0)){
				noDataView();
			}else if(data.size() == 0  && tempData.size()>0){ // 第一次加载
				data = tempData;
				initChildView();
			}else if(data.size() > 0 && tempData != null && tempData.size()>0){
				addMore(tempData);
			}else{
				Toast.makeText(DoSomeThings.this, "没有更多活动信息了", Toast.LENGTH_SHORT).show();
				CacheManager.getInstance(DoSomeThings.this).recycleForActivite();
			}
			// Cleared on every outcome, including failure, so later scrolls can request again.
			isLoading = false;
			super.onPostExecute(result);
		}

	}
}
