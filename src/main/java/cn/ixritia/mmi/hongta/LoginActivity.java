/*
 * Collects a phone number and password, checks them locally and runs LoginTask while a progress
 * dialog shows. The callbacks close the dialog and report the outcome, and on success they replace
 * this screen with PersonalInfo. While a login is running, loginFlag turns any further request
 * into a notice.
 */
package cn.ixritia.mmi.hongta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixritia.mmi.hongta.callback.OnLoginListener;
import cn.ixritia.mmi.hongta.task.LoginTask;
import cn.ixritia.mmi.hongta.util.StringUtil;

import com.app.ht.R;

/**
 * 登录页面
 */
public class LoginActivity extends Activity {
	private EditText name;
	private EditText password;
	private ProgressDialog loginProgress;
	/**
	 * True from the start of validation until a failed check or a LoginTask callback clears it.
	 */
	private boolean loginFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		name = (EditText) findViewById(R.id.input_name);
		password = (EditText) findViewById(R.id.input_password);
		
		password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any editor action on the password field, such as the keyboard's done key, starts
				// a login and is consumed.
				login();
				return true;
			}
		});
	}

	public void submit(View view) {
		login();
	}

	public void regist(View view) {
		Intent i = new Intent(this, RegistActivity.class);
		startActivity(i);
	}

	private void login() {
		// Further requests while a task is running only show a toast.
		if (loginFlag) {
			Toast.makeText(this, "正在登录...", Toast.LENGTH_LONG).show();
		} else {
			loginFlag = true;
			String number = name.getText().toString().trim();
			// Both inputs are trimmed, so leading and trailing spaces never reach LoginTask.
			String password = this.password.getText().toString().trim();

			if (!StringUtil.notNullAndEmpty(number)) {
				Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
				loginFlag = false;
			} else if (number.length() != 11) {
				loginFlag = false;
				Toast.makeText(this, "手机号码格式错误", Toast.LENGTH_SHORT).show();
			} else {
				if (StringUtil.notNullAndEmpty(password)) {
					loginProgress = new ProgressDialog(this);
					loginProgress.setMessage("正在登录...");
					loginProgress.show();
					LoginTask task = new LoginTask(new LoginListener());
					task.execute(number, password);
				} else {
					loginFlag = false;
					Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	public void exit(View view) {
		finish();
	}

	/**
	 * 登录结果回调
	 */
	class LoginListener implements OnLoginListener {
		@Override
		public void onSuccess() {
			// Each callback clears loginFlag and dismisses the dialog only if it is still showing.
			loginFlag = false;
			if (loginProgress != null && loginProgress.isShowing()) {
				loginProgress.dismiss();
			}
			Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
			loginFlag = false;
			// The activity finishes before PersonalInfo opens, so going back from there does not
			// return to this screen.
			finish();
			Intent intent = new Intent(LoginActivity.this, PersonalInfo.class);
			startActivity(intent);
		}

		@Override
		public void onInputError() {
			loginFlag = false;
			if (loginProgress != null && loginProgress.isShowing()) {
				loginProgress.dismiss();
			}
			Toast.makeText(LoginActivity.this, "手机号或密码不正确", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFailure() {
			loginFlag = false;
			if (loginProgress != null && loginProgress.isShowing()) {
				loginProgress.dismiss();
			}
			Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
		}
	}

	public void forgetPassword(View v) {
		Intent i = new Intent(this, ForgotPasswdActivity.class);
		startActivity(i);
	}
}
