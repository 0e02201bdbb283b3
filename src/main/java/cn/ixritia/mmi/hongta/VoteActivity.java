/*
 * Fetches a vote's details for the activityId in the intent and lists its options, either as
 * toggles to choose from or as result bars with counts. loadData parses the response into mModel
 * and the adapter. Toggle listeners record each choice in checkMap, keyed by voteItemId. submit()
 * reads checkMap, sends the chosen ids, and on success calls onVoteSuccess. onVoteSuccess switches
 * every row to result mode and reloads to get fresh counts. The share button builds a text summary
 * of all options with their percentages.
 */
package cn.ixritia.mmi.hongta;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.ixritia.mmi.hongta.model.ActVote;
import cn.ixritia.mmi.hongta.util.AndroidUtil;
import cn.ixritia.mmi.hongta.util.Log;
import cn.ixritia.mmi.hongta.util.ShareDialogFragment;
import cn.ixritia.mmi.hongta.util.httputil.HongtaAsyncHttpClient;

import com.app.ht.R;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoteActivity extends FragmentActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private static final String TAG = "VoteActivity";
	private static final int REQUEST_SNS_SHARE = 7;
	private ProgressDialog dialog;
	private VoteItemAdapter mAdapter;
	/**
	 * One Gson instance parses both the top-level model and each vote item.
	 */
	private final Gson gson = new Gson();
	private final Handler mHandler = new Handler();
	private TextView titleView, descriptionView, optNumber, deadline, noData;
	private LinearLayout container;
	/**
	 * Stays null until a load succeeds with status 200; submit() and the success toast read it.
	 */
	private ActVote mModel;
	/**
	 * Defaults to 0 when the intent has no id, and loadData treats that as nothing to fetch.
	 */
	private int activityId;
	private String activityName;
	private ListView mListView;
	private View mFooter;
	private View mShare;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityName = getIntent().getStringExtra("activityName");
		activityId = getIntent().getIntExtra("activityId", 0);
		setContentView(R.layout.activity_vote);
		container = (LinearLayout) findViewById(R.id.vote_container);
		noData = (TextView) findViewById(R.id.noVoteTip);
		findViewById(R.id.back).setOnClickListener(this);
		mShare = findViewById(R.id.share);
		mShare.setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.title);
		descriptionView = (TextView) findViewById(R.id.description);
		optNumber = (TextView) findViewById(R.id.option_number);
		deadline = (TextView) findViewById(R.id.deadline);
		mListView = (ListView) findViewById(R.id.listView);
		mFooter = findViewById(R.id.footer);
		mFooter.findViewById(R.id.submit).setOnClickListener(this);
		mAdapter = new VoteItemAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		// Called once the views exist, since the offline branch writes to them. The dialog is
		// created through a posted runnable, so it appears after onCreate has returned.
		loadData();
	}

	@Override
	protected void onDestroy() {
		dismissLoadingDialog();
		super.onDestroy();
	}

	private Context getContext() {
		return this;
	}

	/**
	 * The null checks are needed because the dialog only exists after the posted runnable in
	 * loadData has run, and only on the online path.
	 */
	private void showLoadingDialog() {
		if (dialog != null && !dialog.isShowing())
			dialog.show();
	}

	private void dismissLoadingDialog() {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}

	private void loadData() {
		// Being offline or having no valid id skips the request and shows the no-network message
		// in place of the vote views.
		if (AndroidUtil.NetworkUtil.isOnline(this) && activityId > 0) {
			mHandler.post(new Runnable() {
				public void run() {
					// The empty title and message show only a spinner; setCancelable lets Back
					// close it.
					dialog = ProgressDialog.show(getContext(), "", "");
					dialog.setCancelable(true);
				}
			});
			RequestParams params = new RequestParams();
			params.put("activityId", String.valueOf(activityId));
			// userId is sent only for a positive id.
			if (HongTaApp.userId > 0) {
				params.put("userId", String.valueOf(HongTaApp.userId));
			}
			HongtaAsyncHttpClient.get("/hongta/voteDetail", params,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(JSONObject json) {
							dismissLoadingDialog();
							Log.i(TAG, json.toString());
							try {
								if (json.getInt("status") == 200) {
									// Gson fills the top-level fields. Then voteContents is parsed
									// element by element into a new items array, which replaces
									// whatever Gson put there.
									mModel = gson.fromJson(json.toString(),
											ActVote.class);
									JSONArray array = json
											.getJSONArray("voteContents");
									mModel.items = new ActVote.VoteItem[array
											.length()];
									for (int i = 0; i < array.length(); i++) {
										mModel.items[i] = gson.fromJson(
												array.getString(i),
												ActVote.VoteItem.class);
									}
									// isEffective 0 forces result mode whether or not this user
									// voted; otherwise the model's isVoted() decides.
									if (mModel.isEffective == 0) {
										mAdapter.setVoted(true);
									} else {
										mAdapter.setVoted(mModel.isVoted());
									}
									// userCount becomes the divisor for every percentage shown and
									// shared.
									mAdapter.setData(mModel.items,
											mModel.userCount);
									Log.d(TAG, mModel.toString());
									titleView.setText(activityName);
									descriptionView
											.setText(mModel.description);

									/* Disable the submit button if voted */
									if (!mAdapter.isVoted) {
										optNumber
												.setText(getString(
														R.string.format_opt_number,
														mModel.optNum));
										// The deadline shows only the first ten characters of
										// endTime, so endTime must be at least that long.
										deadline.setText(getString(
												R.string.format_deadline,
												mModel.endTime.substring(0, 10)));
									} else {
										// false avoids another load, since this code is already
										// handling a load; passing true would request the details
										// again on every response.
										onVoteSuccess(false);
									}
								} else {
									// A non-200 status is only logged, and the views keep their
									// layout defaults.
									Log.w(TAG,
											"status = " + json.getInt("status"));
								}
							} catch (JSONException e) {
								Log.w(TAG, e.getMessage());
								noData.setVisibility(View.VISIBLE);
								noData.setText("获取投票信息失败");
								container.setVisibility(View.GONE);
							}
						}

						@Override
						public void onFailure(Throwable e, String response) {
							dismissLoadingDialog();
							Log.w(TAG, e.getMessage() + " : " + response);
							noData.setVisibility(View.VISIBLE);
							noData.setText("获取投票信息失败");
							container.setVisibility(View.GONE);
						}
					});
		} else {
			noData.setVisibility(View.VISIBLE);
			noData.setText("请开启您的手机网络");
			container.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
			long id) {
		// In result mode taps do nothing. Otherwise, toggling the row's button fires the listener
		// set in getView, which writes to checkMap.
		if (!mAdapter.isVoted) {
			ToggleButton toggle = (ToggleButton) view
					.findViewById(R.id.toggle);
			toggle.toggle();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.submit:
			submit();
			break;
		case R.id.share:
			StringBuilder sb = new StringBuilder();
			// The text has a prefix naming the activity, then one entry per option with its
			// 1-based number, value, count and percentage. Entries are separated by one delimiter
			// and the last is closed by another.
			sb.append("我参与了投票“").append(activityName).append("”——");
			final ActVote.VoteItem[] data = mAdapter.getData();
			if (data != null && data.length > 0) {
				for (int i = 0; i < data.length; i++) {
					ActVote.VoteItem item = data[i];
					sb.append("选项" + (i + 1) + "：" + item.value + " ");
					// Integer counts are cast to float before dividing, so the result is a real
					// fraction. For example, 3 of 8 users gives 37.50. No users give 0.
					float percent = mAdapter.getUserCount() == 0 ? 0 : (float) item.selectnum
							/ mAdapter.getUserCount();
					String result = String.format("%.2f", 100 * percent);
					sb.append(item.selectnum + "票" + result + "%");
					if (i != data.length - 1) {
						sb.append("，");
					} else {
						sb.append("。");
					}
				}
			}
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			Fragment prev = getSupportFragmentManager().findFragmentByTag(
					"dialog");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);
			// A null path shares text only, with no image.
			ShareDialogFragment.newInstance(sb.toString(), null, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if(msg.what == 1) {
						AndroidUtil.ToastUtil.showCustom(getContext(), R.string.shared);
					} else if(msg.what == 4) {
						AndroidUtil.ToastUtil.show(getContext(), R.string.weibo_failure);
					}
				}
			}).show(ft, "dialog");
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void submit() {
		// With no options loaded there is nothing to submit.
		int count = mAdapter.getCount();
		if (count == 0) {
			return;
		}
		/* No user or userId is invalid then launch LoginActivity */
		if (HongTaApp.userId <= 0) {
			// An unknown user is sent to login and this screen is closed; CLEAR_TOP reuses an
			// existing LoginActivity in the task.
			startActivity(new Intent(getContext(), LoginActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return;
		} else if (!AndroidUtil.NetworkUtil.isOnline(this)) {
			AndroidUtil.ToastUtil.show(this, R.string.no_network);
			return;
		}
		// A group id of 0 opens the vote to everyone; otherwise the user's group must match.
		if (mModel.mobileUserGroupId != HongTaApp.groupId
				&& mModel.mobileUserGroupId != 0) {
			AndroidUtil.ToastUtil.show(this, R.string.user_group_diff);
			return;
		}
		int optChecked = 0;
		StringBuilder sb = new StringBuilder();
		// checkMap keeps entries that were toggled off as false, so only true values count.
		// HashMap order is unspecified, so checked ids 5 and 9 may be sent as "5,9" or "9,5". With
		// optNum 2, a third checked item aborts with a toast naming the limit.
		for (Map.Entry<Integer, Boolean> entry : checkMap.entrySet()) {
			if (entry.getValue() == true) {
				sb.append(sb.length() == 0 ? entry.getKey() : ","
						+ String.valueOf(entry.getKey()));
				optChecked++;
				if (optChecked > mModel.optNum) {
					AndroidUtil.ToastUtil.show(this, getString(R.string.format_opt_number,
							mModel.optNum));
					return;
				}
			}
		}
		Log.i(TAG, sb.toString());
		// No checked item means nothing is sent.
		if (TextUtils.isEmpty(sb)) {
			AndroidUtil.ToastUtil.show(this, R.string.null_vote);
			return;
		}
		showLoadingDialog();
		RequestParams params = new RequestParams();
		params.put("voteItemId", sb.toString());
		params.put("userId", String.valueOf(HongTaApp.userId));
		params.put("activityId", String.valueOf(activityId));
		HongtaAsyncHttpClient.get("/user/vote", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject json) {
						dismissLoadingDialog();
						Log.i(TAG, json.toString());
						try {
							int status = json.getInt("status");
							// 200 shows the points earned from mModel.integral. 201 counts the
							// vote but reports too many point awards. Both reload to show updated
							// results. Other statuses leave the screen in voting mode.
							switch (status) {
							case 200:
								AndroidUtil.ToastUtil.showCustom(VoteActivity.this,
										getString(R.string.format_vote_add_score,
												mModel.integral));
								onVoteSuccess(true);
								break;
							case 201:
								AndroidUtil.ToastUtil.show(VoteActivity.this,
										R.string.add_points_too_many_times);
								onVoteSuccess(true);
								break;
							default:
								AndroidUtil.ToastUtil.show(VoteActivity.this,
										R.string.failure_vote);
								break;
							}
						} catch (JSONException e) {
							Log.w(TAG, e.getMessage());
						}
					}

					@Override
					public void onFailure(Throwable e, String response) {
						// A network failure only closes the dialog and logs, with no toast.
						dismissLoadingDialog();
						Log.w(TAG, e.getMessage() + " : " + response);
					}
				});
	}

	/**
	 * Switches to result rows, hides the submit footer, and shows the share button. INVISIBLE
	 * keeps the deadline's space in the layout.
	 */
	private void onVoteSuccess(boolean reload) {
		/* Vote success */
		mAdapter.setVoted(true);
		mFooter.setVisibility(View.GONE);
		deadline.setVisibility(View.INVISIBLE);
		optNumber.setText(R.string.voted);
		mShare.setVisibility(View.VISIBLE);

		if (reload) {
			loadData();
		}
	}

	/**
	 * One isVoted flag picks the view type for all rows at once. getViewTypeCount of 2 keeps
	 * recycled views apart by type, so the holder in a convertView's tag always matches its
	 * branch.
	 */
	class VoteItemAdapter extends BaseAdapter {
		private int userCount;
		private boolean isVoted = false;
		/**
		 * Set once when the adapter is built, so HongTaApp.screenWidth must already be known. For
		 * example, 1080 px gives (int) 712.8 = 712, minus 300 = 412 px for a full bar.
		 */
		private int itemWidth = (int) (HongTaApp.screenWidth * 0.66f) - 300;
		private ActVote.VoteItem[] data;

		public VoteItemAdapter() {
		}

		public VoteItemAdapter(ActVote.VoteItem[] data) {
			this.data = data;
		}

		@Override
		public int getCount() {
			// Reports 0 rows until setData supplies items.
			return data == null ? 0 : data.length;
		}

		@Override
		public ActVote.VoteItem getItem(int position) {
			return data == null ? null : data[position];
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return isVoted ? TYPE_VOTED : TYPE_NOT_VOTED;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ActVote.VoteItem m = getItem(position);
			if (getItemViewType(position) == TYPE_NOT_VOTED) {
				ViewHolder holder;
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(
							R.layout.item_not_voted, null);
					holder = new ViewHolder();
					holder.name = (TextView) convertView.findViewById(R.id.name);
					holder.toggle = (ToggleButton) convertView
							.findViewById(R.id.toggle);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				holder.name.setText((position + 1) + ". " + m.value);
				// A fresh listener bound to this row's item is set before setChecked. Restoring a
				// recycled row's state therefore writes to this item's id, not the previous
				// item's.
				holder.toggle
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView,
									boolean isChecked) {
								if(m != null) {
									setChecked(m.voteItemId, isChecked);
								}
							}
						});
				boolean b = getCheckedFromMap(m.voteItemId);
				holder.toggle.setChecked(b);
			} else if (getItemViewType(position) == TYPE_VOTED) {
				VotedHolder holder;
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(
							R.layout.item_voted, null);
					holder = new VotedHolder();
					holder.name = (TextView) convertView.findViewById(R.id.name);
					holder.percentBar = (ImageView) convertView
							.findViewById(R.id.percentBar);
					holder.count = (TextView) convertView.findViewById(R.id.count);
					convertView.setTag(holder);
				} else {
					holder = (VotedHolder) convertView.getTag();
				}
				holder.name.setText((position + 1) + ". " + m.value);
				// For example, 3 of 8 users with itemWidth 412 gives 0.375, a 154 px bar and
				// 37.50.
				float percent = mAdapter.getUserCount() == 0 ? 0 : (float) m.selectnum
						/ mAdapter.getUserCount();
				int tempWidth = (int) (itemWidth * percent);
				holder.percentBar.getLayoutParams().width = tempWidth;
				String result = String.format("%.2f", 100 * percent);
				holder.count.setText(m.selectnum + "票" + result + "%");
			}
			return convertView;
		}

		/**
		 * Notifying rebuilds every row with the new view type.
		 */
		public void setVoted(boolean voted) {
			isVoted = voted;
			notifyDataSetChanged();
		}

		public ActVote.VoteItem[] getData() {
			return data;
		}

		public void setData(ActVote.VoteItem[] data, int userCount) {
			this.data = data;
			this.userCount = userCount;
			notifyDataSetChanged();
		}

		public int getUserCount() {
			return userCount;
		}

		class ViewHolder {
			TextView name;
			ToggleButton toggle;
		}

		class VotedHolder {
			TextView name, count;
			ImageView percentBar;
		}
	}

	private static final int TYPE_NOT_VOTED = 0;
	private static final int TYPE_VOTED = 1;
	
	/**
	 * Maps voteItemId to the latest toggle state. It survives reloads, and an unchecked item stays
	 * as false, not removed.
	 */
	private Map<Integer, Boolean> checkMap = new HashMap<Integer, Boolean>();
	
	/**
	 * Afterward the id maps to exactly the latest state, whether or not it had an entry before.
	 */
	public void setChecked(int voteItemId, boolean isChecked) {
		Boolean result = checkMap.get(voteItemId);
		if (result != null) {
			checkMap.remove(voteItemId);
		}
		checkMap.put(voteItemId, isChecked);
	}
	
	/**
	 * An id never toggled counts as unchecked.
	 */
	private boolean getCheckedFromMap(int voteItemId) {
		Boolean result = checkMap.get(voteItemId);
		if (result == null) {
			return false;
		} else {
			return result;
		}
	}
	
}
