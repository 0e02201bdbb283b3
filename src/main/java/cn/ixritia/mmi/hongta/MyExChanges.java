/*
 * Shows the signed-in user's history of prize redemptions or gift exchanges in a list, chosen by
 * the "type" intent extra. Each resume starts a LoadInfoTask, which posts to one of two history
 * endpoints off the UI thread and parses the records array. loadFinish then runs on the UI thread,
 * puts the rows into the shared data field, and either attaches an anonymous adapter or notifies
 * the existing one. The adapter reads data directly, and its field names and status codes depend
 * on type.
 */
package cn.ixritia.mmi.hongta;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.ixritia.mmi.hongta.util.httputil.HongtaAsyncHttpClient;
import cn.ixritia.mmi.hongta.util.httputil.HttpProxy;

import com.app.ht.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  查看活动兑奖
 */
public class MyExChanges extends Activity {

	/**
	 * Assigned once a load succeeds; a failed load leaves it as it was.
	 */
	private ListView listview;
	private ProgressBar firstLoading;
	/**
	 * Read by the adapter; each load's rows are built on the background thread and put here on
	 * the UI thread.
	 */
	private List<JSONObject> data;
	/**
	 * Defaults to 0 when the extra is absent; any value other than 0 takes the second branch
	 * everywhere (URL, array key, row fields).
	 */
	private int type; // 0为兑奖， 1为换礼
	TextView itemName;
	TextView noDataTip;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		type = getIntent().getIntExtra("type", 0);
		
		setContentView(R.layout.activity_myexchange);
		firstLoading = (ProgressBar) findViewById(R.id.loading);
		itemName = (TextView) findViewById(R.id.item);
		itemName.setText(type == 0 ? "兑奖" : "换礼");
	}

	@Override
	protected void onResume() {
		// Runs on every resume, so returning here, for example from GetLuck, reloads the list.
		initData();
		super.onResume();
	}

	/**
	 * 返回上一层activity
	 * @param v
	 */
	public void back(View v) {
		finish();
	}
	
	/**
	 * 更新数据源
	 */
	private void initData() {
		// 请求网络，刷新数据
		firstLoading.setVisibility(View.VISIBLE);
		// A new task is started on each call and none is cancelled, so overlapping loads each
		// deliver a result, and the last to finish sets data.
		new LoadInfoTask().execute();
	}
	
	
	class LoadInfoTask extends AsyncTask<String, String, List<JSONObject>> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<JSONObject> doInBackground(String... params) {
			return handleMyActivites();
		}
		

		/**
		 * 获取用户的活动纪录信息: the new rows, the rows shown for another status, null on failure
		 */
		private List<JSONObject> handleMyActivites() {
			// The relative path is picked by type and carries the user id as a query parameter;
			// for type 1 and userId 7 it is /user/findConvertHistory?userId=7 before
			// getAbsoluteUrl prefixes it.
			String url = (type == 0 ? "/user/findPrizeHistory" : "/user/findConvertHistory") + "?userId=" + HongTaApp.userId; 
			String postStr;
			try {
				url = HongtaAsyncHttpClient.getAbsoluteUrl(url);
				HttpProxy hpr = new HttpProxy();
				postStr = hpr.httpPostContent(url);
				
				// A parse error or a missing status or records key lands in the catch and yields
				// null, which loadFinish treats as a failed load.
				JSONObject json = new JSONObject(postStr);
				int status = json.getInt("status");
				// Any other status keeps the previous rows.
				if (status == 200) {
					List<JSONObject> rows = new ArrayList<JSONObject>();
					JSONArray actives;
					if(type == 0)
						actives = json.getJSONArray("prizeRecords");
					else
						actives = json.getJSONArray("convertRecords");
					int length = actives.length();
					for(int i = 0;i<length;i++){
						rows.add(actives.getJSONObject(i));
					}
					return rows;
				}
				// Hands back the current field, so loadFinish reassigns the same list and
				// refreshes it; before any rows were loaded this is null and the failure tip is
				// shown.
				return data;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		

		@Override
		protected void onPostExecute(List<JSONObject> result) {
			// Runs on the UI thread, so loadFinish may touch views and reassign data.
			loadFinish(result);
			super.onPostExecute(result);
		}
	}
	

	/**
	 * 网络请求结束，刷新数据，做相应逻辑处理
	 */
	private void loadFinish(List<JSONObject> rows) {
		firstLoading.setVisibility(View.GONE);
		noDataTip = (TextView) findViewById(R.id.nodata_tip);
		// A failed load keeps the rows shown; the list is told of every other load, empty or not.
		if (rows != null) {
			data = rows;
			setAdapter();
		}
		// Tests data, not rows: after a failure with 3 earlier rows still listed the tip is
		// cleared, and with nothing ever loaded the failure text appears.
		if (data == null || data.size() == 0) {
			noDataTip.setText(rows == null ? "获取记录失败，请稍后再试" : "您还没有" + (type == 0 ? "兑奖" : "换礼") + "记录哦 ");
		} else {
			noDataTip.setText("");
		}
	}

	private void setAdapter() {
		// The first call creates the adapter and later calls only notify it; this works because
		// the adapter reads the data field on each call and so sees a newly assigned list.
		listview = (ListView) findViewById(R.id.listView);
		if (listview.getAdapter() != null) {
			((BaseAdapter) listview.getAdapter()).notifyDataSetChanged();
		} else {
			listview.setAdapter(new BaseAdapter() {

				@Override
				public long getItemId(int position) {
					return 0;
				}

				@Override
				public JSONObject getItem(int position) {
					return data.get(position);
				}

				@Override
				public int getCount() {
					return data.size();
				}


				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					ViewHold viewHold = null;
					// A view is inflated only for a fresh row and its holder is kept in the tag,
					// so every field below must be set on each call to overwrite a recycled row's
					// old values.
					if (convertView == null) {
						convertView = getLayoutInflater().inflate(
								R.layout.item_myexchange, null);
						viewHold = new ViewHold();
						viewHold.name = (TextView) convertView.findViewById(R.id.name);
						viewHold.time = (TextView) convertView.findViewById(R.id.time);
						viewHold.address = (TextView) convertView.findViewById(R.id.address);
						viewHold.number = (TextView) convertView.findViewById(R.id.number);
						viewHold.status = (TextView)  convertView.findViewById(R.id.status);
						convertView.setTag(viewHold);
					} else {
						viewHold = (ViewHold) convertView.getTag();
					}
					final JSONObject obj = getItem(position);
					try {
						if(type == 0){
							Log.d("", obj.toString());
							viewHold.name.setText(obj.getString("prizeName"));
							String dateText = obj.getString("createTime");
							viewHold.time.setText(dateText.length() > 10 ? dateText.substring(0, 10) : dateText);
							viewHold.address.setText(obj.getString("address"));
							viewHold.number.setText(obj.getString("prizeRecordNum"));
							int status = obj.getInt("status"); //0：未领取  1：待审核  2：派送中 3：未通过 4：已完成
							// a recycled row may still carry the listener of an unclaimed item
							viewHold.status.setOnClickListener(null);
							// Only the unclaimed state gets a click action, which opens GetLuck
							// with this record's prizeUrl; CLEAR_TOP removes activities above an
							// existing GetLuck in the task.
							if(status == 0){
								viewHold.status.setText("未领取");
								viewHold.status.setTextColor(getResources().getColor(R.color.c_0));
                                final String prizeUrl = obj.getString("prizeUrl");
                                viewHold.status.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        startActivity(new Intent(MyExChanges.this,GetLuck.class)
                                                .putExtra("prizeUrl",prizeUrl).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                                    }
                                });

							}else if(status == 1){
								viewHold.status.setText("待审核");
								viewHold.status.setTextColor(getResources().getColor(R.color.c_1));
							}else if(status == 2){
								viewHold.status.setText("派送中");
								viewHold.status.setTextColor(getResources().getColor(R.color.c_2));
							}else if(status == 3){
								viewHold.status.setText("未通过");
								viewHold.status.setTextColor(getResources().getColor(R.color.c_3));
							}
							else if(status == 4){
								viewHold.status.setText("已完成");
								viewHold.status.setTextColor(getResources().getColor(R.color.c_4));
							}
							else
								viewHold.status.setText("未知");
						}
						else{
							viewHold.name.setText(obj.getString("prizeName"));
							String dateText = obj.getString("attime");
							viewHold.time.setText(dateText.length() > 10 ? dateText.substring(0, 10) : dateText);
							viewHold.address.setText(obj.getString("receiveAddress"));
							viewHold.number.setText(obj.getString("convertPrizeNum"));
							int status = obj.getInt("status");//0:待审核 1：派送中 2：未通过 3：已完成
							if(status == 0){
								viewHold.status.setText("待审核");
								viewHold.status.setTextColor(getResources().getColor(R.color.d_0));
							}else if(status == 1){
								viewHold.status.setText("派送中");
								viewHold.status.setTextColor(getResources().getColor(R.color.d_1));
							}else if(status == 2){
								viewHold.status.setText("审核不通过");
								viewHold.status.setTextColor(getResources().getColor(R.color.d_2));
							}
							else if(status == 3){
								viewHold.status.setText("已完成");
								viewHold.status.setTextColor(getResources().getColor(R.color.d_3));
							}
							else
								viewHold.status.setText("未知");
						}
					} catch (JSONException e) {
						// A row missing any expected key is dropped from data and the list is
						// re-counted, while the partly filled view is still returned for this
						// pass.
						data.remove(obj);
						notifyDataSetChanged();
						e.printStackTrace();
					}
					
					
					return convertView;
				}
			});
		}
	}
	
	static class  ViewHold{
		private TextView name;
		private TextView time;
		private TextView address;
		private TextView number;
		private TextView status;
	}
}
