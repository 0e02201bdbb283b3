/*
 * Shows a horizontally scrolling list of redeemable gifts and the user's current points. onCreate
 * requests the first page from /hongta/showConvertPrize. ResponseHandler turns each returned entry
 * into a view through addItem and records its sequence, and the scroll listener asks for the next
 * page from that sequence. onResume fetches the points through getScore, and each gift's redeem
 * button checks the score with the server before opening Exchange. isLoading, hasMore and
 * lastSequence are shared between loadData and the response handler, and every request uses the
 * single dialog field.
 */
package cn.ixritia.mmi.hongta.point2gift;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixritia.mmi.hongta.Exchange;
import cn.ixritia.mmi.hongta.HongTaApp;
import cn.ixritia.mmi.hongta.LoginActivity;
import cn.ixritia.mmi.hongta.cache.SimpleUrlImageCache;
import cn.ixritia.mmi.hongta.model.ExchangeModel;
import cn.ixritia.mmi.hongta.util.AndroidUtil;
import cn.ixritia.mmi.hongta.util.Log;
import cn.ixritia.mmi.hongta.util.httputil.HongtaAsyncHttpClient;
import cn.ixritia.mmi.hongta.views.HorizontalGallery;

import com.app.ht.R;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointToGiftActivity extends Activity implements View.OnClickListener{
	
	private static final String TAG = "PointToGiftActivity";
	private Context getContext() {
		return PointToGiftActivity.this;
	}

	private static final int COUNT_A_TIME = 15;
	
	private HorizontalGallery mScrollView;
	private LinearLayout container;
	/**
	 * Sequence of the last gift added, sent as the start of the next page request.
	 */
	private int lastSequence = 0;
	private TextView noDataTip;
	/**
	 * Cleared only when a page comes back empty; after that loadData does nothing for the life of
	 * the activity.
	 */
	private boolean hasMore = true;
	private boolean isLoading = false;
	private Handler mHandler;
	private ProgressDialog dialog;

	private TextView mPointsView;
	
	private SimpleUrlImageCache cache;
	
	public PointToGiftActivity() {
		// Handler() binds to the looper of the thread constructing the activity, so runnables
		// posted from loadData run there.
		mHandler = new Handler();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = getLayoutInflater();
		View contentView = inflater.inflate(R.layout.fragment_point2gift_gifts, null);
		noDataTip = (TextView) contentView.findViewById(R.id.nodata_tip);
		
		setContentView(contentView);
		
		findViewById(R.id.back).setOnClickListener(this);
		mScrollView = (HorizontalGallery)findViewById(R.id.scroll);
		mScrollView.setOnHorizontalChangeListener(new HorizontalGallery.OnHorizontalChangeListener() {
			
			@Override
			public void onHorizontalScroll(int currentX, int oldX) {
				// Asks for the next page when the reported position has stopped moving (current
				// equals old) anywhere past 0. loadData's own guards drop repeat calls while a
				// page is pending.
				if(oldX == currentX && oldX > 0) {
					loadData(lastSequence);
				}
			}
		});
		
		container = (LinearLayout)findViewById(R.id.gift_container);
		
		mPointsView = (TextView)findViewById(R.id.gift_info);
		loadData(0);
	}
	
	@Override
	protected void onResume() {
		// Runs on every resume, including the first one after onCreate, so the points title is
		// fetched again each time the activity comes to the foreground.
		getScore();
		super.onResume();
		
	}
	@Override
	protected void onDestroy() {

		dismissLoadingDialog();
		super.onDestroy();
	}
	
	/**
	 * Asks /user/userInfo for the user's points and formats them into the title on status 200;
	 * other statuses leave the title as it was. It never creates the dialog, so its show and
	 * dismiss calls only act once loadData has made one.
	 */
	private void getScore(){
		if(AndroidUtil.NetworkUtil.isOnline(this)) {
			RequestParams rp = new RequestParams();
			rp.put("userId", String.valueOf(HongTaApp.userId));
			HongtaAsyncHttpClient.get("/user/userInfo", rp, new JsonHttpResponseHandler(){
				@Override
				public void onStart() {
					showLoadingDialog();
				}
				
				@Override
				public void onFinish() {
					dismissLoadingDialog();
				}
				
				@Override
				public void onSuccess(JSONObject json) {
					Log.i(TAG, json.toString());
					try{
						int status = json.getInt("status");
						if(status == 200){
							int points = json.getInt("integral");
							mPointsView.setText(getString(R.string.format_gifts_title, points));
						}
					}catch(JSONException e){
						e.printStackTrace();
					}
				}
			});
		}else{
			setTip("请开启您的网络");
			// setTip writes only while no gift views exist, so this line makes the tip view
			// visible even when gifts are present, with whatever text it last held.
			noDataTip.setVisibility(View.VISIBLE);
		}
	}
	
	private void loadData(int sequence) {
		// The checks run in this order and each returns silently: a page already pending, no
		// network, or an earlier empty page all stop the request.
		if(isLoading) {
			return;
		}
		if(!AndroidUtil.NetworkUtil.isOnline(this)) {
			return;
		}
		if(!hasMore) {
			return;
		}
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// A new dialog is created for every page and replaces the field that
				// showLoadingDialog and dismissLoadingDialog act on.
				dialog = ProgressDialog.show(getContext(), "", "");
				dialog.setCancelable(true);
			}
		});
		// set now, not when the client starts the request, so that the next call waits for it
		isLoading = true;
		RequestParams rp = new RequestParams();
		rp.put("sequence", String.valueOf(sequence));
		rp.put("count", String.valueOf(COUNT_A_TIME));
		HongtaAsyncHttpClient.get("/hongta/showConvertPrize", rp, new ResponseHandler());
	}
	
	private class ResponseHandler extends JsonHttpResponseHandler{

			@Override
			public void onStart() {
				isLoading = true;
				showLoadingDialog();
			}
			
			@Override
			public void onFinish() {
				isLoading = false;
				dismissLoadingDialog();
				// a failure that onSuccess told stays told
				if (noDataTip.getText().length() == 0) {
					setTip("暂不开放，敬请关注");
				}
			}
			
			@Override
			public void onSuccess(JSONObject json) {
				Log.i(TAG, json.toString());
				try{
					int status = json.getInt("status");
					if(status == 200){
						Gson gson = new Gson();
						JSONArray array = json.getJSONArray("convertPrizes");
						int l = array.length();
						// An empty page is the only end signal; a page shorter than COUNT_A_TIME
						// still lets the next scroll ask again.
						if(l == 0) hasMore = false;
						for(int i=0;i<array.length();i++){
							// Each element is read back as JSON text for Gson. For sequences 3, 7
							// and 12, lastSequence ends at 12, where the next page starts.
							ExchangeModel model = gson.fromJson(array.getString(i), ExchangeModel.class);
							addItem(model);
							lastSequence = model.sequence;
						}
						// Applies only while the container is still empty, so a 200 response with
						// no gifts shows this tip and a non-empty one changes nothing.
						setTip("暂不开放，敬请关注");
					}
				}catch(JSONException e){
					e.printStackTrace();
					setTip("获取礼品列表失败");
				}
			}
		
	}
	
	public int getItemWidth() {
		return mItemWidth;
	}
	
	public void setItemWidth(int width) {
		mItemWidth = width;
	}
	private int mItemWidth;
	
	private void addItem(final ExchangeModel model) {
		// Created on the first item and reused for later ones, with the launcher icon as
		// placeholder.
		if(cache == null) {
			cache = new SimpleUrlImageCache(this, R.drawable.ic_launcher);
		}
		LayoutInflater inflater = getLayoutInflater();
		View convertView = inflater.inflate(R.layout.gifts_gallery_item, null);
		TextView nameText = (TextView) convertView
				.findViewById(R.id.title);
		TextView pointsText = (TextView) convertView
				.findViewById(R.id.jifen);
		ImageView logo = (ImageView) convertView
				.findViewById(R.id.img);
		TextView redeem = (TextView) convertView.findViewById(R.id.redeem);
		// Scales a 260 px base by the app-wide factor; a PERCENT of 0.5 gives a 130 by 130 image.
		logo.getLayoutParams().width = (int) (260f * HongTaApp.PERCENT);
		logo.getLayoutParams().height = (int) (260f * HongTaApp.PERCENT);
		nameText.setText(model.prizeName);
		pointsText.setText(Html.fromHtml("<font color=red>"+model.credits+"</font>积分"));
		redeem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A user id below 1 counts as not logged in: the login screen opens with CLEAR_TOP
				// and this activity finishes without calling the server.
				if (HongTaApp.userId < 1) {
					startActivity(new Intent(getContext(),
							LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					finish();
					return;
				}
				if(!AndroidUtil.NetworkUtil.isOnline(getContext())) return;
				RequestParams rp = new RequestParams();
				rp.put("userId", String.valueOf(HongTaApp.userId));
				rp.put("convertPrizeId", String.valueOf(model.convertPrizeId));
				HongtaAsyncHttpClient.get("/user/validateUserScore", rp, new JsonHttpResponseHandler(){

					@Override
					public void onStart() {
						showLoadingDialog();
					}
					
					@Override
					public void onFinish() {
						dismissLoadingDialog();
					}
					
					@Override
					public void onSuccess(JSONObject json) {
						Log.i(TAG, json.toString());
						try{
							int status = json.getInt("status");
							// Status 200 opens Exchange with the user id appended to convertUrl
							// with no separator, so id 42 adds the characters 42. Status 203 shows
							// the not-enough-points toast, and any other status does nothing.
							if(status == 200){
								Intent intent = new Intent(PointToGiftActivity.this, Exchange.class);
								intent.putExtra("convertUrl", model.convertUrl+HongTaApp.userId);
								startActivity(intent);
							}else if(status == 203){
								AndroidUtil.ToastUtil.showCustom(PointToGiftActivity.this, "积分不足，请加油吧！");
							}
						}catch(JSONException e){
							e.printStackTrace();
						}
					}					
				});
			}
		});
		cache.loadBitmap(logo, model.prizeImg);
		container.addView(convertView);
	}
	private void setTip(String tip) {
		// Once any gift has been added, every later tip is ignored.
		if(container.getChildCount() == 0) {
			noDataTip.setVisibility(View.VISIBLE);
			noDataTip.setText(tip);
		}
	}
	
	private void showLoadingDialog() {
		// Does nothing until loadData has created a dialog.
		if(dialog != null && !dialog.isShowing()) {
			dialog.show();
		}
	}
	private void dismissLoadingDialog() {
		if(dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.back){
			finish();
		}
	}
}
