/*
 * Shows a web page whose address the server supplies for a given activity id, in a full-screen
 * WebView with a back icon and a centred spinner. onCreate first sends users whose
 * HongTaApp.userId is not positive to LoginActivity. Otherwise, when the device is online and
 * activityId is positive, it requests /hongta/drawDetail and loads the returned drawUrl. The
 * spinner is shown while each page loads and hidden when it finishes.
 */
package cn.ixritia.mmi.hongta;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.ixritia.mmi.hongta.util.AndroidUtil;
import cn.ixritia.mmi.hongta.util.Log;
import cn.ixritia.mmi.hongta.util.httputil.HongtaAsyncHttpClient;

import com.app.ht.R;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class ActiveGetLuck extends Activity implements View.OnClickListener {
	private WebView webview;
	private static final String TAG = "ActiveGetLuck";
	private int activityId;
	private String drawUrl;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A missing extra gives 0, which skips the request below and leaves an empty WebView with
		// only the back icon usable.
		activityId = getIntent().getIntExtra("activityId", 0);
		if (drawUrl == null) {
			if (HongTaApp.userId <= 0) {
				// finish() only marks the activity to close; this method keeps running, so the
				// views below are still built.
				startActivity(new Intent(this, LoginActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
			} else {
				if (AndroidUtil.NetworkUtil.isOnline(this) && (activityId > 0)) {
					RequestParams params = new RequestParams();
					params.put("activityId", String.valueOf(activityId));
					params.put("userId", String.valueOf(HongTaApp.userId));
					// The handler's callbacks arrive on the main thread after onCreate returns, so
					// webview, which is assigned further down, is already set when onSuccess uses
					// it.
					HongtaAsyncHttpClient.get("/hongta/drawDetail", params,
							new JsonHttpResponseHandler() {
								@Override
								public void onSuccess(JSONObject response) {
									Log.i(TAG, response.toString());
									try {
										// The 200 checked here is a status field inside the JSON
										// body; any other value is only logged and the page stays
										// blank.
										if (response.getInt("status") == 200) {
											drawUrl = response
													.getString("drawUrl");
											Log.d(TAG, drawUrl);
											webview.loadUrl(drawUrl);
										} else {
											Log.w(TAG,
													"status = "
															+ response
																	.getInt("status"));
										}
									} catch (JSONException e) {
										// A response missing the status or drawUrl key ends up
										// here and is only logged.
										Log.w(TAG, e.getMessage());
									}
								}

								@Override
								public void onFailure(Throwable e,
										String responseString) {
									// A network failure is only logged; there is no retry and no
									// message to the user.
									Log.w(TAG, e.getMessage() + " : "
											+ responseString);
								}
							});
				}
			}
		}
		webview = new WebView(this);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setDomStorageEnabled(true);
		webview.getSettings().setAllowFileAccess(true);
		webview.getSettings().setAppCacheEnabled(true);

		RelativeLayout parent = new RelativeLayout(this);
		parent.addView(webview, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		ImageView back = new ImageView(this);
		back.setImageResource(R.drawable.new_back);
		back.setId(R.id.back);
		back.setOnClickListener(this);
		RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Both margins are 4dp converted to pixels for the current screen density.
		backParams.leftMargin = backParams.topMargin = AndroidUtil.DisplayUtil
				.dpToPx(getResources(), 4);
		parent.addView(back, backParams);

		progressBar = new android.widget.ProgressBar(this, null,
				android.R.attr.progressBarStyleLarge);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		parent.addView(progressBar, lp);
		// Starts hidden; the WebViewClient below toggles it on each load.
		progressBar.setVisibility(View.INVISIBLE);
		setContentView(parent);

		// Each page the WebView starts loading shows the spinner, and each finished page hides it
		// again.
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progressBar.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.INVISIBLE);
				super.onPageFinished(view, url);
			}
		});
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			finish();
		}
	}
}
