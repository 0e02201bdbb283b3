/*
 * Shows a product browser: a left circular menu of product types, a right circular menu of the
 * chosen type's products, and a central image of the chosen product. Types come from the local
 * database first. When it holds none, ReloadProductTask posts to the server, stores each parsed
 * type and feeds the list back through loadData, or shows a tap-to-retry label. Selection
 * listeners update currentParent and currentModel and then message the handler, which refreshes
 * the right menu on a type change and loads the current product's image through scache. Tapping
 * the image opens CubeTestActivity for the current product.
 */
package cn.ixritia.mmi.hongta;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import cn.ixritia.mmi.hongta.cache.SimpleUrlImageCache;
import cn.ixritia.mmi.hongta.db.HongtaOpenHelper;
import cn.ixritia.mmi.hongta.model.ProductType;
import cn.ixritia.mmi.hongta.model.ProductType.ProductSimple;
import cn.ixritia.mmi.hongta.util.Log;
import cn.ixritia.mmi.hongta.util.StringUtil;
import cn.ixritia.mmi.hongta.util.httputil.HongtaAsyncHttpClient;
import cn.ixritia.mmi.hongta.util.httputil.HttpProxy;
import cn.ixritia.mmi.hongta.views.CircleView;
import cn.ixritia.mmi.hongta.views.ItemSelectedChangeListener;
import cn.ixritia.mmi.hongta.views.LeftCircleView;

import com.app.ht.R;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class FragmentTwo extends Fragment {
	RelativeLayout mainlayout;
	private ProductType currentParent;
	private ProductSimple currentModel;
	LeftCircleView leftmenu;
	CircleView rightMenu;
	ImageView product;
	private List<ProductType> left;
	TextView noDataTextView;
	private ProgressBar progressBar;
	HongtaOpenHelper helper;
	private ProgressBar imgLoading;
	private SimpleUrlImageCache scache;
	
	
	/**
	 * Runs on the main thread. Message 1 (a type chosen on the left) also swaps the right menu's
	 * items, while message 2 (a product chosen on the right) only reloads the image. The listener
	 * that sends the message must already have set currentModel.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {// left 切换 
				rightMenu.setChild(currentParent.getProducts());
			} 
			// 异步加载图片
			String url = currentModel.getImageUrl();
			// With a null or empty URL no load starts, so the view keeps whatever image it showed
			// before.
			if (StringUtil.notNullAndEmpty(url))
				scache.loadBitmap(product, url);
		};
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The fragment keeps its view across view destruction. The old layout must be detached
		// from a former parent it still has before it is returned, or adding it to the new
		// container fails because a view can have only one parent.
		if (mainlayout != null) {
			if (mainlayout.getParent() != null) {
				((ViewGroup) mainlayout.getParent()).removeView(mainlayout);
			}
			return mainlayout;
		} else {
			// Built only once; later calls reuse this layout with its menus already added.
			mainlayout = new RelativeLayout(getActivity());
			mainlayout.setBackgroundResource(R.drawable.product_center_bg);
			helper = HongtaOpenHelper.getInstance(getActivity());
			// Local data comes first; a null or empty list makes loadData start a network reload.
			left = helper.getProductTypes();
			loadData();
			return mainlayout;
		}
	}
	
	/**
	 * Called both at creation and after a reload; onPostExecute calls it only with a non-empty
	 * list, so the second pass goes straight to initMainView.
	 */
	private void loadData(){
		if(left == null || left.size() == 0){
			new ReloadProductTask().execute();
		}else{
			initMainView();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		System.gc();
	}

	/**
	 * Adds a centred label. Tapping it removes the label and starts another ReloadProductTask, so
	 * the user can retry any number of times. Nothing is added when the fragment has no activity.
	 */
	private void noDataView() {
		Context c = getActivity();
		if( c != null){
			noDataTextView = new TextView(c);
			noDataTextView.setText("获取产品信息失败,点击重试");
			LayoutParams lp = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			noDataTextView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mainlayout.removeView(noDataTextView);
					new ReloadProductTask().execute();
					
				}
			});
			mainlayout.addView(noDataTextView, lp);
		}
	}
	
	/**
	 * Requires left to hold at least one type whose product list has a first entry, because both
	 * the starting selection and the first image come from index 0.
	 */
	private void initMainView() {
		scache = new SimpleUrlImageCache(getActivity(), R.drawable.ic_launcher);
		
		currentParent = left.get(0);
		currentModel = currentParent.getProducts().get(0);
		
		Context c = getActivity();// 必须
		if(c == null)
			return;
		
		leftmenu = new LeftCircleView(c);
		// Sizes are designed for a screen 640 pixels high and scaled by PERCENT. At a height of
		// 720, PERCENT is 1.125, so the left menu is (int)634.5 = 634 pixels wide and the right
		// menu (int)528.75 = 528.
		float percent = HongTaApp.PERCENT;
		leftmenu.setPercent(percent);
		leftmenu.setBackgroundResource(R.drawable.left_menu_bg);
		LayoutParams leftLp = new LayoutParams((int)(564 * percent), HongTaApp.screenHeight);
		leftmenu.setChild(left);
		mainlayout.addView(leftmenu, leftLp);
		
		rightMenu = new CircleView(getActivity());
		rightMenu.setPercent(percent);
		rightMenu.setBackgroundResource(R.drawable.right_menu_bg);
		LayoutParams rightLp = new LayoutParams((int)(470 * percent), HongTaApp.screenHeight);
		rightLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

		rightMenu.setChild(left.get(0).getProducts());
		mainlayout.addView(rightMenu, rightLp);
		
		ImageView light = new ImageView(getActivity());
		light.setBackgroundResource(R.drawable.light);
		LayoutParams lightParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lightParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		mainlayout.addView(light, lightParam);
		
		// Added before the product image, so the image is drawn on top of this centred spinner.
		imgLoading = new ProgressBar(getActivity());
		LayoutParams progressParam =  new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		progressParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		mainlayout.addView(imgLoading, progressParam);
		
		product = new ImageView(getActivity());
		LayoutParams productParam = new LayoutParams((int)(286 * percent), (int)(408 * percent));
		productParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		product.setBackgroundColor(getResources().getColor(R.color.transparent));
		mainlayout.addView(product, productParam);
		
		// Listeners are attached only here, after leftmenu, rightMenu and product exist, because
		// setListener uses all three.
		setListener();
		loadimageInit();
	}
	
	private void loadimageInit(){
		String url= left.get(0).getProducts().get(0).getImageUrl();
		scache.loadBitmap(product, url);
	}

	/**
	 * Both menu listeners only set state and then post to the handler, which does the view
	 * updates.
	 */
	public void setListener() {
		leftmenu.setOnItemSelectedChangeListener(new ItemSelectedChangeListener() {

			@Override
			public void onChange(ProductType selected) {
				currentParent = selected;
				currentModel = currentParent.getProducts().get(0);
				handler.sendEmptyMessage(1);
			}

			@Override
			public void onChange(ProductSimple selected) {
			}
		});
		rightMenu.setOnItemSelectedChangeListener(new ItemSelectedChangeListener() {
			
			@Override
			public void onChange(ProductSimple selected) {
				currentModel = selected;
				handler.sendEmptyMessage(2);
			}
			
			@Override
			public void onChange(ProductType selected) {

			}
		});
		
		product.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(getActivity(),CubeTestActivity.class);
				intent.putExtra("product_id", String.valueOf(currentModel.getId()));
				startActivity(intent);
			}
		});
		
	}
	
	/**
	 * Shows a spinner, fetches and stores product types off the main thread, then either rebuilds
	 * the view or shows the retry label.
	 */
	class ReloadProductTask extends AsyncTask<String, String, String>{
		Gson gson = new Gson();
		@Override
		protected void onPreExecute() {
			LayoutParams lp = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			progressBar = new ProgressBar(getActivity());
			mainlayout.addView(progressBar, lp);
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... params) {
			try {
				handleProduct();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Replaces left with a fresh list and inserts each parsed type into the database as it
		 * goes. If the response has no productTypes array, or the array yields nothing, the
		 * finally block falls back to whatever the database already holds.
		 */
		private void handleProduct() throws ClientProtocolException,
				IOException, JSONException {
			String product_url = "/hongta/productType";
			String productInitUrl = HongtaAsyncHttpClient
					.getAbsoluteUrl(product_url);
			HttpProxy proxy = new HttpProxy();
			String result = proxy.httpPostContent(productInitUrl);
			JSONObject object = new JSONObject(result);

			try {
				JSONArray jsonArray = object.getJSONArray("productTypes");
				JsonParser parser = new JsonParser();
				// The org.json array is serialised back to text so that Gson can map each element
				// to a ProductType.
				JsonArray asJsonArray = parser.parse(jsonArray.toString())
						.getAsJsonArray();
				
				left = new ArrayList<ProductType>();
				for (int i = 0; i < asJsonArray.size(); i++) {
					ProductType type = gson.fromJson(asJsonArray.get(i),
							ProductType.class);
					type.setProductType();
					helper.insertProductType(type);
					
					left.add(type);
				}
			} catch (JSONException e) {//没有获取到产品数据
				Log.d("", e.getMessage());
			} finally{
				if(left.size() == 0)
					left = helper.getProductTypes();
			}
		}
		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread after doInBackground has finished, so it reads left as the
			// task last set it.
			mainlayout.removeView(progressBar);
			if (left.size() == 0){
				noDataView();
			} else
				loadData();
			super.onPostExecute(result);
		}
	}

}
