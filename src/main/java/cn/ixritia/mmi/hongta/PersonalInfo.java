/*
 * Shows the signed-in user's profile as a slanted list of rows beside a cover image, with a back
 * button that closes the screen. Each resume starts a UserInfoTask, which fetches the profile and
 * fills the shared info field. Only a successful load builds the adapter, so the row builders can
 * read info directly. Editing nickname, email, age or smoking age writes into info, checks the
 * values and posts them to the server. Later rows open other screens, clear the cache or log out.
 */
package cn.ixritia.mmi.hongta;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import cn.ixritia.mmi.hongta.model.UserInfo;
import cn.ixritia.mmi.hongta.pref.PreferencesManager;
import cn.ixritia.mmi.hongta.task.ClearCacheTask;
import cn.ixritia.mmi.hongta.util.AndroidUtil;
import cn.ixritia.mmi.hongta.util.StringUtil;
import cn.ixritia.mmi.hongta.util.httputil.HongtaAsyncHttpClient;
import cn.ixritia.mmi.hongta.util.httputil.HttpProxy;
import cn.ixritia.mmi.hongta.views.SlopeListview;

import com.app.ht.R;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalInfo extends Activity implements OnClickListener {
	/**
	 * Phone number read from preferences in onCreate and shown only in the read-only phone row.
	 */
	private String NUMBER;
	/**
	 * Null until the first successful load; assigned by the task's background thread, read by the
	 * row builders and changed in place by the editor listeners before updateInfo sends it.
	 */
	UserInfo info;
	SlopeListview infos;
	RelativeLayout layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NUMBER = PreferencesManager.getInstance().getUserPhone();
		// initView also calls super.onCreate, after setContentView, so onCreate makes no super
		// call of its own.
		initView(savedInstanceState);
	}

	@Override
	protected void onResume() {
		// An AsyncTask instance runs only once, so a fresh task is made on every resume, reloading
		// the profile each time the screen returns to the front.
		UserInfoTask task = new UserInfoTask();
		task.execute();
		super.onResume();
	}

	private void initView(Bundle savedInstanceState) {
		layout = new RelativeLayout(this);
		ImageView cover = new ImageView(this);
		cover.setBackgroundResource(R.drawable.persional_cover);
		// The cover is scaled from a 677-pixel design width, e.g. a PERCENT of 1.0 gives 677 px,
		// and it is pinned to the right edge.
		int coverWidth = (int) (677 * HongTaApp.PERCENT);
		RelativeLayout.LayoutParams coverLp = new RelativeLayout.LayoutParams(coverWidth, LayoutParams.WRAP_CONTENT);
		coverLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		layout.addView(cover, coverLp);
		layout.setBackgroundResource(R.drawable.persional_bgbg);
		infos = new SlopeListview(this);
		infos.setDividerHeight(0);
		infos.setSelector(R.drawable.color_transparent_drawable);
		infos.setCacheColorHint(this.getResources().getColor(R.color.transparent));
		infos.setVerticalFadingEdgeEnabled(false);
		// The list takes 89% of the cover width (677 becomes 602 after truncation), is also
		// right-aligned and is as tall as the screen.
		LayoutParams lp = new LayoutParams((int) (coverWidth * 0.89), HongTaApp.screenHeight);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		// The 100 top margin is raw pixels, unlike the back button's 4 dp margins.
		lp.setMargins(0, 100, 0, 0);
		layout.addView(infos, lp);
		ImageView back = new ImageView(this);
		back.setImageResource(R.drawable.new_back);
		back.setId(R.id.back);
		back.setOnClickListener(this);
		RelativeLayout.LayoutParams backParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		backParams.leftMargin = backParams.topMargin = AndroidUtil.DisplayUtil.dpToPx(this.getResources(), 4);
		layout.addView(back, backParams);
		setContentView(layout);
		super.onCreate(savedInstanceState);
	}

	/**
	 * Called only from onPostExecute once info is non-null; each call replaces the list's adapter
	 * and click listener.
	 */
	private void setAdapter() {
		// Row positions follow this array: 0 nickname, 1 email, 2 phone, 3 smoking age, 4 age, 5
		// to 7 counters, 8 to 12 navigation, 13 clear cache, 14 log out.
		final String[] data = { "     ", "Email", "手机号码", "烟龄", "年龄", "可用积分", "鉴定真烟次数", "精灵捕获次数", "精灵图鉴", "我的活动", "消息中心",
				"兑奖记录", "换礼记录", "清除缓存", "退出登录" };
		infos.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, data) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Builds a fresh row on every call and ignores convertView, so each row's text is
				// rebuilt from info.
				return getItemView(data[position]);
			}
		});
		infos.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// For positions 8, 9, 11 and 12, a userId of 0 sends the user to LoginActivity
				// instead of the target screen; 11 and 12 open the same screen with type 0 or 1.
				if (position == 9) {
					Intent intent;
					if (HongTaApp.userId == 0) {
						intent = new Intent(PersonalInfo.this, LoginActivity.class);
					} else {
						intent = new Intent(PersonalInfo.this, MyActivites.class);
					}
					startActivity(intent);
				} else if (position == 10) {
					Intent intent = new Intent(PersonalInfo.this, MessageCenter.class);
					startActivity(intent);
				} else if (position == 11) {
					Intent intent;
					if (HongTaApp.userId == 0) {
						intent = new Intent(PersonalInfo.this, LoginActivity.class);
					} else {
						intent = new Intent(PersonalInfo.this, MyExChanges.class);
						intent.putExtra("type", 0);
					}
					startActivity(intent);
				} else if (position == 12) {
					Intent intent;
					if (HongTaApp.userId == 0) {
						intent = new Intent(PersonalInfo.this, LoginActivity.class);
					} else {
						intent = new Intent(PersonalInfo.this, MyExChanges.class);
						intent.putExtra("type", 1);
					}
					startActivity(intent);
				} else if (position == 8) {
					Intent intent;
					if (HongTaApp.userId == 0) {
						intent = new Intent(PersonalInfo.this, LoginActivity.class);
					} else {
						intent = new Intent(PersonalInfo.this, LolitaGalleryActivity.class);
					}
					startActivity(intent);
				} else if (position == 13) {
					new ClearCacheTask(PersonalInfo.this).execute();
				} else if (position == 14) {
					// Logging out clears the stored login and resets userId to 0 before returning
					// to MainActivity.
					PreferencesManager.getInstance().saveUserLogin("", "");
					HongTaApp.userId = 0;
					Intent intent = new Intent(PersonalInfo.this, MainActivity.class);
					intent.putExtra("from", -1);
					// With CLEAR_TOP, an existing MainActivity in the task is brought back and the
					// activities above it are closed.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
					Toast.makeText(PersonalInfo.this, "退出成功", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Builds one row as a title, an editable text field and a divider, choosing the field's
	 * content and behaviour from the row's label.
	 */
	private View getItemView(String text) {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(this);
		title.setTextColor(Color.WHITE);
		EditText content = new EditText(this);
		content.setBackgroundColor(this.getResources().getColor(R.color.transparent));
		content.setPadding(0, 0, 0, 0);
		content.setTextColor(Color.WHITE);
		// The keyboard's Done action fires the OnEditorActionListener attached below, which is
		// where each editable row saves.
		content.setImeOptions(EditorInfo.IME_ACTION_DONE);
		layout.addView(title);
		layout.addView(content);
		ImageView breakLine = new ImageView(this);
		breakLine.setBackgroundResource(R.drawable.listview_driver_line);
		layout.addView(breakLine);
		// The row whose label is five spaces holds the nickname, in larger text with a
		// blank-looking title.
		if (text.equals("     ")) {
			title.setText(text);
			title.setTextSize(20);
			if (info == null) {
				content.setText("未知");
			} else {
				content.setText(info.getNickname() == null ? "" : info.getNickname());
			}
			content.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					// Each listener hides the keyboard first, then writes the trimmed text into
					// info and lets updateInfo decide whether to send it.
					info.setNickname(v.getText().toString().trim());
					updateInfo();
					return true;
				}
			});
		} else if (text.equals("Email")) {
			title.setText(text);
			title.setTextSize(16);
			content.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					info.setEmail(v.getText().toString().trim());
					updateInfo();
					return true;
				}
			});
			content.setText(info == null ? "" : (info.getEmail() == null ? "" : info.getEmail()));
		} else if (text.equals("手机号码")) {
			title.setText(text);
			title.setTextSize(16);
			content.setText(NUMBER);
			// The phone number comes from preferences, not from info, and is disabled so it can't
			// be edited.
			content.setEnabled(false);
		} else if (text.equals("烟龄")) {
			title.setText(text);
			title.setTextSize(16);
			content.setInputType(InputType.TYPE_CLASS_NUMBER);
			content.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					String smokeAgeText = v.getText().toString().trim();
					// An empty field is stored as 0; digits past an int's range count as too large.
					try {
						info.setSmokeAge(Integer.parseInt(StringUtil.notNullAndEmpty(smokeAgeText) ? smokeAgeText : "0"));
					} catch (NumberFormatException e) {
						info.setSmokeAge(Integer.MAX_VALUE);
					}
					updateInfo();
					return true;
				}
			});
			// info is non-null here because rows exist only after setAdapter, which runs only
			// after a successful load.
			content.setText(String.valueOf(info.getSmokeAge()));
		} else if (text.equals("年龄")) {
			title.setText(text);
			title.setTextSize(16);
			content.setInputType(InputType.TYPE_CLASS_NUMBER);
			content.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					String ageText = v.getText().toString().trim();
					try {
						// For example "99999999999" overflows an int, so age becomes
						// Integer.MAX_VALUE and updateInfo rejects it as over 150.
						info.setAge(Integer.parseInt(StringUtil.notNullAndEmpty(ageText) ? ageText : "0"));
					} catch (NumberFormatException e) {
						info.setAge(Integer.MAX_VALUE);
					}
					updateInfo();
					return true;
				}
			});
			content.setText(String.valueOf(info.getAge()));
		} else if (text.equals("鉴定真烟次数")) {
			title.setText(text);
			title.setTextSize(16);
			// The counter rows show info values with the field disabled.
			content.setEnabled(false);
			content.setText(String.valueOf(info.getPhotoCount()));
		} else if (text.equals("可用积分")) {
			title.setText(text);
			title.setTextSize(16);
			content.setEnabled(false);
			content.setText(String.valueOf(info.getPoints()));
		} else if (text.equals("精灵捕获次数")) {
			title.setText(text);
			title.setTextSize(16);
			content.setEnabled(false);
			content.setText(String.valueOf(info.getElvesCount()));
		} else {
			title.setText(text);
			title.setTextSize(16);
			// INVISIBLE keeps the field's height, so label-only rows stay the same size as
			// editable ones.
			content.setVisibility(View.INVISIBLE);
			if ("退出登录".equals(text)) {
				// The log-out row is last, so its divider is removed.
				breakLine.setVisibility(View.GONE);
			}
		}
		return layout;
	}

	/**
	 * Checks run in order and the first failure shows a toast and sends nothing: age 0 (an emptied
	 * field) fails the 18 check, age 200 fails the 150 check, and age 30 with smoking age 40 fails
	 * the last one.
	 */
	private void updateInfo() {
		if (info.getAge() < 18) {
			AndroidUtil.ToastUtil.show(this, "您还没到法定烟龄哦");
		} else if(info.getAge() > 150){
			AndroidUtil.ToastUtil.show(this, "年龄格式不合法");
		} else if(info.getSmokeAge() > info.getAge()){
			AndroidUtil.ToastUtil.show(this, "烟龄不能比年龄还大哦");
		} else {
			// The request runs on its own thread to keep network work off the UI thread; the
			// response is not read and errors are only printed.
			new Thread() {
				@Override
				public void run() {
					try {
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("userId", String.valueOf(HongTaApp.userId)));
						params.add(new BasicNameValuePair("nickname", info.getNickname()));
						params.add(new BasicNameValuePair("email", info.getEmail()));
						params.add(new BasicNameValuePair("age", String.valueOf(info.getAge())));
						params.add(new BasicNameValuePair("smokeAge", String.valueOf(info.getSmokeAge())));
						new HttpProxy().requestReturnContent(params, HongtaAsyncHttpClient.getAbsoluteUrl("/user/modifyUser"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			finish();
		}
	}

	/** The error of the last failed load, while it shows. */
	private TextView noData;

	class UserInfoTask extends AsyncTask<String, String, String> {
		ProgressBar progress;
		Gson gson = new Gson();

		@Override
		protected void onPreExecute() {
			// The spinner appears only while no profile has loaded yet, so later resumes refresh
			// without it.
			if (info == null) {
				progress = new ProgressBar(PersonalInfo.this);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				layout.addView(progress, lp);
			}
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				handleUserInfo();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		private void handleUserInfo() throws ClientProtocolException, IOException, JSONException {
			// The user id travels in the query string of a POST with no body parameters.
			String result = new HttpProxy().httpPostContent(HongtaAsyncHttpClient.getAbsoluteUrl("/user/userInfo?userId=" + HongTaApp.userId));
			// A body that is not JSON throws here and is caught in doInBackground, leaving info as
			// it was.
			JSONObject json = new JSONObject(result);
			try {
				// A missing status key throws a JSONException that is swallowed below, so info is
				// then left unchanged.
				if (json.getInt("status") == 200) {
					// Gson maps the whole response object, status included, onto UserInfo.
					info = gson.fromJson(json.toString(), UserInfo.class);
				}
			} catch (JSONException e) {
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread after doInBackground, so it can touch the layout and read the
			// info set in the background.
			layout.removeView(progress);
			// the error of an earlier load goes, whatever this one brings
			layout.removeView(noData);
			// info stays null only if no load has ever succeeded; after an earlier success, a
			// failed reload falls through to setAdapter with the earlier data.
			if (info == null) {
				noData = new TextView(PersonalInfo.this);
				noData.setText("无法获取个人信息");
				LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				layout.addView(noData, lp);
			} else {
				// Rebuilding the adapter redraws every row from the newly loaded info.
				setAdapter();
				super.onPostExecute(result);
			}
		}
	}
}
