/*
 * Logs a user in by posting phone and password to the login endpoint in the background. On the UI
 * thread it then turns the JSON reply into one of three listener callbacks. A successful login
 * stores the returned group and user ids in the app's static fields and saves the credentials in
 * preferences before onSuccess is called.
 */
package cn.ixritia.mmi.hongta.task;

import android.os.AsyncTask;

import cn.ixritia.mmi.hongta.HongTaApp;
import cn.ixritia.mmi.hongta.callback.OnLoginListener;
import cn.ixritia.mmi.hongta.pref.PreferencesManager;
import cn.ixritia.mmi.hongta.util.Log;
import cn.ixritia.mmi.hongta.util.httputil.HongtaAsyncHttpClient;
import cn.ixritia.mmi.hongta.util.httputil.HttpProxy;

import java.io.IOException;
import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登陆异步处理
 * 
 */
public class LoginTask extends AsyncTask<String, Void, JSONObject> {

	private static final String TAG = "LoginTask";

	private OnLoginListener l;
	private String phone;
	private String pwd;

	public LoginTask(OnLoginListener l) {
		this.l = l;
	}

	// 登陆请求
	@Override
	protected JSONObject doInBackground(String... params) {
		// Kept in fields because onPostExecute saves them only after a successful reply. params
		// must hold the phone first, then the password.
		phone = params[0];
		pwd = params[1];
		// 日志中不输出密码
		Log.i(TAG, HongtaAsyncHttpClient.getAbsoluteUrl("/user/login?" + "phone=" + params[0]));
		HttpProxy proxy = new HttpProxy();
		try {
			// posted as a form, so that the password stays out of the URL
			String result = proxy.requestReturnContent(Arrays.<NameValuePair> asList(new BasicNameValuePair("phone", params[0]),
					new BasicNameValuePair("pwd", params[1])), HongtaAsyncHttpClient.getAbsoluteUrl("/user/login"));
			return new JSONObject(result);
		}
		catch (IOException e) {
			Log.w(TAG, e.getMessage());
		}
		catch (JSONException e) {
			Log.w(TAG, e.getMessage());
		}
		// A network or parse failure returns null, which onPostExecute turns into onFailure.
		return null;
	}

	// status：200登陆成功，501用户名或密码错误，其他的就是发生意外了~
	@Override
	protected void onPostExecute(JSONObject json) {
		if (json != null) {
			try {
				int status = json.getInt("status");
				switch (status) {
					case 200:
						Log.w(TAG, "Login success.");
						// A missing groupId or userId throws and falls into the catch below, so
						// the credentials are not saved.
						HongTaApp.groupId = json.getInt("groupId");
						HongTaApp.userId = json.getInt("userId");
						PreferencesManager.getInstance().saveUserLogin(phone, pwd);
						// The listener may be null, and every branch checks it before calling.
						if (l != null) {
							l.onSuccess();
						}
						break;
					case 501:
						Log.w(TAG, "Login failed : phone or password incorrect.");
						if (l != null) {
							l.onInputError();
						}
						break;
					default:
						Log.w(TAG, "Login failed : " + json.toString());
						if (l != null) {
							l.onFailure();
						}
						break;
				}
			}
			catch (JSONException e) {
				Log.w(TAG, e.toString());
				if (l != null) {
					l.onFailure();
				}
			}
		}
		else if (l != null) {
			l.onFailure();
		}
	}

}
