/*
 * Handles a scan result from the intent extras. When is_hongta is false it shows FakeFragment at
 * once. Otherwise it posts the code and version to the photograph endpoint and picks a fragment by
 * the returned status. It owns one loading dialog that both fragments show and dismiss through its
 * protected methods. Fragments are added under fixed tags, and each add first checks that tag so a
 * re-created activity does not get a second copy.
 */
package cn.ixritia.mmi.hongta.identify;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import cn.ixritia.mmi.hongta.HongTaApp;
import cn.ixritia.mmi.hongta.util.AndroidUtil.NetworkUtil;
import cn.ixritia.mmi.hongta.util.AndroidUtil.ToastUtil;
import cn.ixritia.mmi.hongta.util.Log;
import cn.ixritia.mmi.hongta.util.httputil.HongtaAsyncHttpClient;

import com.app.ht.R;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class IdentifyActivity extends FragmentActivity {

	private static final String TAG = "IdentifyResultActivity";

	/**
	 * Created inside a posted runnable, so it is null until that runnable runs; the show and
	 * dismiss methods both check for null.
	 */
	private Dialog dialog;

	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing extra counts as true and leads to server validation.
		boolean isHongta = getIntent().getBooleanExtra("is_hongta", true);

		if(!isHongta){
			// After re-creation the fragment manager restores FakeFragment under this tag, and
			// this check keeps it from being added twice.
			if(getSupportFragmentManager().findFragmentByTag("FakeFragment") == null){
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

				ft.add(android.R.id.content, FakeFragment.newInstance(isHongta), "FakeFragment");
				ft.commitAllowingStateLoss();
			}
			return ;
		}else{
			String code = getIntent().getStringExtra("code");
			String version = getIntent().getStringExtra("version");
			Log.i(TAG, "code = " + code + ", version = " + version);
			
			// With either extra missing, nothing is added and the activity stays blank.
			if(code == null || version == null) return ;
			
			// The dialog is created in a posted runnable, so validate's request may be sent before
			// the dialog exists; offline, validate drops it.
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					dialog = ProgressDialog.show(getContext(),"", "");
					dialog.setCancelable(true);					
				}
			});
			validate(code, version);
		}
	}

	@Override
	protected void onDestroy() {
		// Closes the dialog before the activity goes, so its window does not outlive the activity.
		dismissLoadingDialog();
		super.onDestroy();
	}

	private Context getContext(){
		return this;
	}

	protected void showLoadingDialog(){
		// Only shows a dialog that exists and is hidden; before the posted runnable has run, this
		// does nothing.
		if(dialog == null || dialog.isShowing()) return ;

		dialog.show();
	}

	protected void dismissLoadingDialog(){
		if(dialog == null || !dialog.isShowing()) return ;
		dialog.dismiss();
	}

	private void validate(String code, String version){
		if(!NetworkUtil.isOnline(this)){
			// no request runs, so the loading dialog that onCreate posted is not shown
			mHandler.removeCallbacksAndMessages(null);
			ToastUtil.show(this, R.string.no_network);
			return ;
		}

		RequestParams params = new RequestParams();
		// The user id is sent only when someone is logged in; anonymous scans send just the
		// barcode and version.
		if(HongTaApp.userId > 0){
			params.put("userId", String.valueOf(HongTaApp.userId));
		}
		// The barcode is URI-encoded before sending, while the version is sent as it is.
		params.put("barcode", Uri.encode(code));
		Log.d(TAG, Uri.encode(code));
		params.put("version", version);

		HongtaAsyncHttpClient.post("/user/photograph", params, new JsonHttpResponseHandler(){

			@Override
			public void onSuccess(JSONObject json) {
				Log.i(TAG, json.toString());
				dismissLoadingDialog();
				try {
					int status = json.getInt("status");
					switch(status){
					case 200:
						// With count 6 and shootAlert 5 the warning shows; a shootAlert of 0 or
						// less turns it off.
						int count = json.getInt("count");
						int alertCount = json.getInt("shootAlert");
						// warn when this pack has been scanned too often
						if(count >= alertCount && alertCount > 0){
							ToastUtil.showCustom(getContext(), "该盒香烟被拍摄次数过多，请谨慎购买");
						}
						
						int productId = json.getInt("productId");
						int integral = json.getInt("integral");
						if(getSupportFragmentManager().findFragmentByTag("GenuineFragment") == null){
							FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

							GenuineFragment f = GenuineFragment.newInstance(productId, count, integral);
							ft.add(android.R.id.content, f, "GenuineFragment");
							ft.commitAllowingStateLoss();
						}
						Log.d(TAG, "Product " + productId + " has been verified " + count + " times.");
						break;
					// Status 201 only shows a toast, so no fragment is added and the activity
					// stays blank behind it.
					case 201:
						Log.d(TAG, "You've already get enough points today. Try again tomorrow.");
						ToastUtil.show(getContext(), R.string.add_points_too_many_times);
						break;
					// Status 202 is the server's fake verdict, which shows the same screen as an
					// is_hongta=false launch.
					case 202:
						Log.w(TAG, "Fake product : " + json.toString());
						if(getSupportFragmentManager().findFragmentByTag("FakeFragment") == null){
							FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

							ft.add(android.R.id.content, FakeFragment.newInstance(true), "FakeFragment");
							ft.commitAllowingStateLoss();
						}
						break;
					// Status 206 uses the not-activated factory, so GenuineFragment shows the
					// not-activated text and hides its button.
					case 206:
						int pId = json.getInt("productId");
						if(getSupportFragmentManager().findFragmentByTag("GenuineFragment") == null){
							FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

							ft.add(android.R.id.content, GenuineFragment.newInstance(pId, true), "GenuineFragment");
							ft.commitAllowingStateLoss();
						}
						Log.d(TAG, "Product " + pId + " has been verified, but is not activated.");
						break;
					// For an unknown status the activity shows a toast and closes itself.
					default:
						Log.w(TAG, "Validate failed : " + json.toString());
						ToastUtil.show(getContext(), "数据异常，请重试!");
						finish();
						break;
					}
				}catch(JSONException e){
					// A missing or non-numeric field only gives a toast, and the activity stays
					// open with no fragment.
					Log.w(TAG, e.getMessage());
					ToastUtil.show(getContext(), R.string.json_exception);
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// On a network or server failure the activity only logs and closes the dialog, and
				// the screen stays empty.
				Log.w(TAG, error.getMessage() + " : " + content);
				dismissLoadingDialog();
			}
		});
	}
}
