/*
 * Runs a two-step phone registration: step 0 takes a number and, once the terms box is checked,
 * asks the server for an SMS code, and step 1 posts nickname, password and code to register. The
 * steps share NUMBER, SMSNO and two in-flight flags that block repeat requests until
 * ResponseHandler or a configuration change clears them. A Handler and Runnable pair counts the
 * code button down from 60 before it can be pressed again. A successful registration stores ids on
 * HongTaApp, saves the number and opens MainActivity.
 */
package cn.ixritia.mmi.hongta;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixritia.mmi.hongta.pref.PreferencesManager;
import cn.ixritia.mmi.hongta.util.AndroidUtil;
import cn.ixritia.mmi.hongta.util.Log;
import cn.ixritia.mmi.hongta.util.StringUtil;
import cn.ixritia.mmi.hongta.util.httputil.HongtaAsyncHttpClient;

import com.app.ht.R;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "RegistActivity";
	private LinearLayout stepFirst;
	private LinearLayout stepSecond;
	/**
	 * Which form is showing: 0 for the number form, 1 for the code form; only showStepSecond and
	 * back change it.
	 */
	private int step = 0;
	private Button next;
	private EditText inputNumber;
	private EditText name;
	private EditText passwd;
	private EditText validateCode;
	private Button getValidate;
	private CheckBox agree;
	private TextView toProtool;
	private TextView iAgree;
	private PopupWindow protol;
	/**
	 * Set by getSMSNO before step 1 is reached; registration sends it again and saves it after
	 * success.
	 */
	private String NUMBER;
	private String SMSNO = null;
	private int currentStatus = 200;
	/**
	 * True from the moment a valid number is taken until the code response or failure arrives;
	 * getSMSNO returns at once while it is set.
	 */
	private boolean getSMSNOING = false;
	/**
	 * Set once registration is posted; further taps only show a toast until the response clears
	 * it.
	 */
	private boolean submitToRegisting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist);

		next = (Button) findViewById(R.id.next_step);
		next.setOnClickListener(this);
		stepFirst = (LinearLayout) findViewById(R.id.step_first);
		stepFirst.setVisibility(View.VISIBLE);
		stepSecond = (LinearLayout) findViewById(R.id.step_second);
		stepSecond.setVisibility(View.GONE);
		inputNumber = (EditText) findViewById(R.id.input_number);
		name = (EditText) findViewById(R.id.input_name);
		passwd = (EditText) findViewById(R.id.input_password);
		validateCode = (EditText) findViewById(R.id.input_validate);
		getValidate = (Button) findViewById(R.id.get_validate_code);
		getValidate.setOnClickListener(this);
		agree = (CheckBox) findViewById(R.id.agree);
		iAgree = (TextView) findViewById(R.id.i_agree);
		toProtool = (TextView) findViewById(R.id.to_protool);
		toProtool.setOnClickListener(this);
	}

	/**
	 * Clears both in-flight flags so requests can be sent again, and on step 1 redraws the code
	 * form, which also restarts the countdown from 60; both orientations take the same path.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		submitToRegisting = false;
		getSMSNOING = false;
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (step == 1) {
				showStepSecond();
			}
		} else {
			if (step == 1) {
				showStepSecond();
			}
		}
	}

	private void showStepFirst() {
		agree.setVisibility(View.VISIBLE);
		toProtool.setVisibility(View.VISIBLE);
		iAgree.setText(getString(R.string.i_agree));
		stepFirst.setVisibility(View.VISIBLE);
		stepSecond.setVisibility(View.GONE);
		next.setBackgroundResource(R.drawable.next_step_selector);
	}

	/**
	 * Called after a code request succeeds and on a configuration change; it locks the code
	 * button, which only the countdown reaching 0 unlocks again.
	 */
	private void showStepSecond() {
		getSMSNOING = false;
		getValidate.setClickable(false);
		countdown = 60;
		// one countdown at a time
		handler.removeCallbacks(timer);
		handler.post(timer);
		step = 1;
		agree.setVisibility(View.GONE);
		toProtool.setVisibility(View.GONE);
		stepFirst.setVisibility(View.GONE);
		stepSecond.setVisibility(View.VISIBLE);
		iAgree.setText(getString(R.string.regist_step_validate_tip));
		next.setBackgroundResource(R.drawable.regist_done_selector);
	}

	/**
	 * Stops the countdown, then leaves the activity from step 0 or returns step 1 to the number
	 * form; typed fields are kept.
	 */
	public void back(View view) {
		handler.removeCallbacks(timer);
		countdown = 60;
		if (step == 0) {
			finish();
		} else if (step == 1) {
			step = 0;
			showStepFirst();
		}
	}

	/**
	 * At step 0 a code is requested only when the terms box is checked; at step 1 the form is
	 * submitted.
	 */
	public void nextStep() {
		if (step == 0) {
			if (agree.isChecked()) {
				getSMSNO();
			} else {
				Toast.makeText(this, "请同意条款规定!", Toast.LENGTH_SHORT).show();
			}
		} else if (step == 1) {
			submitToRegist();
		}
	}

	/**
	 * The only format check is a trimmed length of 11 characters, so any 11 characters pass and 10
	 * or 12 are refused with a toast.
	 */
	private void getSMSNO() {
		if (getSMSNOING) {
			return;
		}
		if (!AndroidUtil.NetworkUtil.isOnline(this)) {
			Toast.makeText(this, "当前网络不可以,请稍后再试", Toast.LENGTH_SHORT).show();
			return;
		}
		String temp = inputNumber.getText().toString().trim();
		if (StringUtil.notNullAndEmpty(temp) && temp.length() == 11) {
			NUMBER = temp;
			getSMSNOING = true;
		} else {
			getSMSNOING = false;
			Toast.makeText(this, "您输入的手机号码格式不正确哦", Toast.LENGTH_SHORT).show();
			return;
		}
		RequestParams params = new RequestParams();
		params.put("phone", NUMBER);
		HongtaAsyncHttpClient.get("/user/getSmsNo", params, new ResponseHandler(
				0));
	}

	/**
	 * Checks nickname, password and code in that order and stops at the first empty one, then
	 * sends all fields with the device model, OS version and, when known, the MAC.
	 */
	private void submitToRegist() {
		if (submitToRegisting) {
			Toast.makeText(this, "正在提交信息注册...", Toast.LENGTH_SHORT).show();
			return;
		}
		String tempSMSNO = validateCode.getText().toString().trim();
		String nameStr = name.getText().toString().trim();
		String passwdStr = passwd.getText().toString().trim();
		if (!StringUtil.notNullAndEmpty(nameStr)) {
			Toast.makeText(this, "名字不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if (!StringUtil.notNullAndEmpty(passwdStr)) {
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if (!StringUtil.notNullAndEmpty(tempSMSNO)) {
			Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		// the server checks the code; one that it handed back is checked here too
		if (StringUtil.notNullAndEmpty(SMSNO) && !tempSMSNO.equals(SMSNO)) {
			Toast.makeText(this, "请输入正确的验证码", Toast.LENGTH_SHORT).show();
			return;
		}
		submitToRegisting = true;
		RequestParams params = new RequestParams();
		params.put("phone", NUMBER);
		params.put("smsNo", tempSMSNO);
		params.put("pwd", passwd.getText().toString().trim());
		params.put("nickname", name.getText().toString().trim());
		params.put("model", AndroidUtil.DeviceUtil.getDeviceName());
		params.put("os", AndroidUtil.DeviceUtil.getAndroidVersion());
		if (HongTaApp.MAC != null) {
			params.put("mac", HongTaApp.MAC);
		}
		// posted, so that the password goes in the body and not in the URL
		HongtaAsyncHttpClient.post("/user/register", params,
				new ResponseHandler(1));
	}

	// type 0: SMS code request, type 1: registration
	class ResponseHandler extends JsonHttpResponseHandler {
		private int type = 0;

		public ResponseHandler(int type) {
			this.type = type;
		}

		/**
		 * For a code request, status 500 or 502 shows an error and stays on step 0, while any
		 * other status, 200 included, moves to step 1; a missing smsNo becomes an empty string via
		 * optString. For registration the status is not read: userId and groupId are parsed with
		 * getInt, and if either is absent the JSONException path shows the failure toast instead
		 * of opening MainActivity.
		 */
		@Override
		public void onSuccess(JSONObject response) {
			try {
				if (type == 0) {
					currentStatus = response.getInt("status");
					SMSNO = response.optString("smsNo");
					if (currentStatus == 500) {
						Toast.makeText(RegistActivity.this, "获取验证码失败",
								Toast.LENGTH_SHORT).show();
						getSMSNOING = false;
						return;
					}
					if (currentStatus == 502) {
						getSMSNOING = false;
						Toast.makeText(RegistActivity.this, "该号码已经注册过了",
								Toast.LENGTH_SHORT).show();
						return;
					}
					showStepSecond();
				} else if (type == 1) {
					submitToRegisting = false;
					HongTaApp.userId = response.getInt("userId");
					HongTaApp.groupId = response.getInt("groupId");
					PreferencesManager.getInstance().savephone(NUMBER);
					Toast.makeText(RegistActivity.this, "注册成功", Toast.LENGTH_SHORT)
							.show();
					Intent intent = new Intent(RegistActivity.this,
							MainActivity.class);
					startActivity(intent);
					finish();
				}
			} catch (JSONException e) {
				getSMSNOING = false;
				submitToRegisting = false;
				e.printStackTrace();
				if (type == 0) {
					Toast.makeText(RegistActivity.this, "获取验证码失败",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(RegistActivity.this, "注册失败",
							Toast.LENGTH_SHORT).show();
				}
			}
			// The early returns clear the flag themselves, so it ends false on every path.
			getSMSNOING = false;
		}

		/**
		 * Clears both flags so the user can retry, and picks the toast by request type.
		 */
		@Override
		public void onFailure(Throwable error, String content) {
			getSMSNOING = false;
			submitToRegisting = false;
			if (type == 0) {
				Toast.makeText(RegistActivity.this, "获取验证码失败",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(RegistActivity.this, "注册失败", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * Seconds left on the code button; showStepSecond, back and getValidate reset it to 60.
	 */
	private int countdown = 60;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			getValidate.setText(getString(R.string.format_timer, msg.what));
			if (msg.what == 0) {
				getValidate.setText(getString(R.string.reget_validate_code));
				getValidate.setClickable(true);
			}
		}
	};

	/**
	 * Sends the current value as the message's what, then reposts itself a second later until
	 * countdown is 0: from 60 this sends 61 messages, 60 down to 0, the last about 60 seconds
	 * after the first.
	 */
	private Runnable timer = new Runnable() {

		@Override
		public void run() {
			handler.sendEmptyMessage(countdown);
			if (countdown != 0) {
				countdown--;
				handler.postDelayed(timer, 1000);
			}
		}
	};

	private void getValidate() {
		getSMSNO();
		// locked and counting down only when a code request went out
		if (getSMSNOING) {
			getValidate.setClickable(false);
			countdown = 60;
			handler.removeCallbacks(timer);
			handler.post(timer);
		}
	}

	/**
	 * Loads assets/licence.txt into the popup; if it cannot be read, the warning is logged and the
	 * popup still opens without the text. The popup's width and height are both the screen height
	 * less 50.
	 */
	public void showProtocol(View view) {
		View v = getLayoutInflater().inflate(R.layout.popup_show_regist_protool,
				null);
		TextView detail = (TextView) v.findViewById(R.id.licence);
		AssetManager assetManager = getResources().getAssets();
		InputStream inputStream = null;
		try {
			inputStream = assetManager.open("licence.txt");
			String licence = fromStream(inputStream);
			detail.setText(licence);
		} catch (IOException e) {
			Log.w(TAG, e.getLocalizedMessage());
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}

		protol = new PopupWindow(v, HongTaApp.screenHeight - 50,
				HongTaApp.screenHeight - 50);
		protol.showAtLocation(view, Gravity.CENTER, 0, 0);
	}

	/**
	 * Re-adds '\n' after each line read, so the result ends in a newline unless the stream is
	 * empty, which gives an empty string.
	 */
	private String fromStream(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in,
				"UTF-8"));
		StringBuilder out = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			out.append(line).append('\n');
		}
		return out.toString();
	}

	/**
	 * Needs showProtocol to have run first, since protol is only assigned there.
	 */
	public void closeProtool(View view) {
		protol.dismiss();
	}

	/**
	 * Routes clicks from the three views registered in onCreate; other ids do nothing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.next_step:
			nextStep();
			break;
		case R.id.get_validate_code:
			getValidate();
			break;
		case R.id.to_protool:
			showProtocol(v);
			break;
		default:
			break;
		}
	}
}
