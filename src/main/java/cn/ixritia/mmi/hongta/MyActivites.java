/*
 * Lists the activities the current user has joined, fetched from the server. onCreate builds a
 * header and shows a centered spinner. LoadInfoTask then calls /user/activityHistory with
 * HongTaApp.userId in the background and fills the shared data list. When the task ends,
 * loadFinish runs on the UI thread: it removes the spinner and shows either a placeholder or the
 * list. Each row's status text opens the matching activity screen through toActivity, which reads
 * the type, name and id from that row's JSON.
 */
package cn.ixritia.mmi.hongta;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixritia.mmi.hongta.model.ActiveModel;
import cn.ixritia.mmi.hongta.util.Log;
import cn.ixritia.mmi.hongta.util.httputil.HongtaAsyncHttpClient;
import cn.ixritia.mmi.hongta.util.httputil.HttpProxy;

import com.app.ht.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyActivites extends Activity {
	private static final String TAG = "MyActivites";
	private ListView listview;
	private RelativeLayout mainLayout;
	private ImageButton back;
	/**
	 * Written on the background thread by LoadInfoTask and read on the UI thread only from
	 * loadFinish onward. It stays null when the request fails before a status-200 response is
	 * parsed.
	 */
	private List<JSONObject> data;
	/**
	 * Spinner shown while the request runs; loadFinish removes it.
	 */
	private ProgressBar firstLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mainLayout = new RelativeLayout(this);
		mainLayout.setPadding(20, 20, 20, 20);
		mainLayout.setBackgroundResource(R.drawable.my_activity_exchange_bg);
		setContentView(mainLayout);
		addBackBtn();
		initData();
	}

	private void addBackBtn() {
		LinearLayout backLayout = new LinearLayout(this);
		backLayout.setGravity(Gravity.CENTER_VERTICAL);
		backLayout.setOrientation(LinearLayout.HORIZONTAL);
		// Id 1 anchors the list below this header in setAdapter.
		backLayout.setId(1);
		back = new ImageButton(this);
		back.setBackgroundResource(R.drawable.new_back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		backLayout.addView(back);
		TextView tx = new TextView(this);
		tx.setPadding(10, 0, 0, 0);
		tx.setTextColor(Color.WHITE);
		tx.setText("\u6211\u7684\u6d3b\u52a8");
		tx.setTextSize(18);
		backLayout.addView(tx);
		mainLayout.addView(backLayout);
	}

	private void initData() {
		firstLoading = new ProgressBar(this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		mainLayout.addView(firstLoading, lp);
		new LoadInfoTask().execute();
	}

	/**
	 * Called from onPostExecute on the UI thread. A null list (failed request or non-200 status)
	 * and an empty array both show the placeholder instead of the list.
	 */
	private void loadFinish() {
		mainLayout.removeView(firstLoading);
		if (data == null || data.size() == 0) {
			TextView noDataTip = new TextView(this);
			noDataTip.setText("\u60a8\u8fd8\u6ca1\u6709\u53c2\u4e0e\u6d3b\u52a8\u54e6");
			noDataTip.setTextColor(Color.WHITE);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			mainLayout.addView(noDataTip, lp);
		} else {
			setAdapter();
		}
	}

	/**
	 * Rows reuse item_myactivities views through ViewHold. Each row reads its fields from the
	 * JSONObject at that position.
	 */
	private void setAdapter() {
		listview = new ListView(this);
		listview.setCacheColorHint(getResources().getColor(R.color.transparent));
		listview.setDividerHeight(0);
		listview.setSelector(getResources().getDrawable(R.drawable.color_transparent_drawable));
		RelativeLayout.LayoutParams listviewLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		listviewLp.addRule(RelativeLayout.BELOW, 1);
		listviewLp.setMargins(0, 10, 0, 0);
		mainLayout.addView(listview, listviewLp);
		listview.setAdapter(new BaseAdapter() {
			// Every row reports id 0, so item ids cannot tell rows apart.
			public long getItemId(int position) {
				return 0;
			}

			public JSONObject getItem(int position) {
				return data.get(position);
			}

			public int getCount() {
				return data.size();
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHold viewHold;
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.item_myactivities, null);
					viewHold = new ViewHold();
					viewHold.name = (TextView) convertView.findViewById(R.id.name);
					viewHold.time = (TextView) convertView.findViewById(R.id.time);
					viewHold.status = (TextView) convertView.findViewById(R.id.status);
					convertView.setTag(viewHold);
				} else {
					viewHold = (ViewHold) convertView.getTag();
				}
				final JSONObject obj = getItem(position);
				// a recycled row shows nothing of the item it held before
				viewHold.name.setText("");
				viewHold.time.setText("");
				viewHold.status.setOnClickListener(null);
				try {
					viewHold.name.setText(obj.getString("activityName"));
					String time = obj.getString("startTime");

					// Shows at most the first 10 characters of startTime. For example, a
					// 19-character value keeps characters 0 to 9, and a value of 10 characters or
					// fewer is shown whole.
					viewHold.time.setText(time.length() > 10 ? time.substring(0, 10) : time);
					viewHold.status.setText("\u67e5\u770b\u6d3b\u52a8");

					viewHold.status.setTextColor(getResources().getColor(R.color.orange));
					viewHold.status.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							toActivity(obj);
						}
					});
				} catch (JSONException e) {
					// A missing field leaves the row without that text or its listener.
					Log.w("MyActivites", e.getMessage());
				}
				return convertView;
			}
		});
	}

	/**
	 * Chooses the target screen from activityType. WaterFallActivity is the default when the type
	 * matches none of the three known kinds. The name is passed as both activityName and desc. A
	 * missing or non-numeric field throws JSONException before startActivity, so nothing opens and
	 * the error is only logged.
	 */
	private void toActivity(JSONObject obj) {
		try {
			int type = obj.getInt("activityType");
			Intent i = new Intent(this, WaterFallActivity.class);
			if (type == ActiveModel.TYPE_WEIBO) {
				i.setClass(this, WeiboForwardActivity.class);
			} else if (type == ActiveModel.TYPE_VOTE) {
				i.setClass(this, VoteActivity.class);
			} else if (type == ActiveModel.TYPE_ACTIVE) {
				i.setClass(this, ActiveGetLuck.class);
			}
			String name = obj.getString("activityName");
			int activityId = obj.getInt("activityId");
			i.putExtra("activityName", name);
			i.putExtra("desc", name);
			i.putExtra("activityId", activityId);
			startActivity(i);
		} catch (JSONException e) {
			Log.w("MyActivites", e.getMessage());
		}
	}

	class LoadInfoTask extends AsyncTask<String, String, String> {
		LoadInfoTask() {
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Runs off the UI thread and returns nothing; the result is written into data.
		 */
		protected String doInBackground(String... params) {
			handleMyActivites();
			return null;
		}

		/**
		 * Any failure (network, malformed JSON, missing keys) is logged and skips the rest. A
		 * failure partway through the array keeps the items already added.
		 */
		private void handleMyActivites() {
			try {
				String result = new HttpProxy().httpPostContent(HongtaAsyncHttpClient.getAbsoluteUrl("/user/activityHistory?userId="
						+ HongTaApp.userId));
				JSONObject json = new JSONObject(result);
				if (json.getInt("status") == 200) {
					// The list is created only on a 200 status, so loadFinish sees null for any
					// other status.
					if (data == null)
						data = new ArrayList<JSONObject>();
					JSONArray actives = json.getJSONArray("userActivitys");
					int length = actives.length();
					for (int i = 0; i < length; i++)
						data.add(actives.getJSONObject(i));
				}
			} catch (Exception e) {
				Log.w("MyActivites", e.getMessage());
			}
		}

		/**
		 * Runs on the UI thread after doInBackground, whether or not the request succeeded.
		 */
		protected void onPostExecute(String result) {
			loadFinish();
			super.onPostExecute(result);
		}
	}

	/**
	 * Holds one row's three TextViews as the row view's tag, so rebinding a recycled row needs no
	 * lookup.
	 */
	static class ViewHold {
		private TextView name;
		private TextView time;
		private TextView status;
	}
}
