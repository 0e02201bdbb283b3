/*
 * Shows the server's password-recovery page, built from the relative path "/findPwd.jsp", in a
 * SingleTouchWebView placed 24 dp below the top with a back button above it. JavaScript, DOM
 * storage, file access, app cache and automatic image loading are turned on. A large centered
 * spinner is visible from each page start to its finish. The page is loaded only after the client
 * and layout are in place, and the WebView's in-memory cache is cleared when the screen is
 * destroyed.
 */
package cn.ixritia.mmi.hongta;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import cn.ixritia.mmi.hongta.util.AndroidUtil;
import cn.ixritia.mmi.hongta.util.Log;
import cn.ixritia.mmi.hongta.util.httputil.HongtaAsyncHttpClient;
import cn.ixritia.mmi.hongta.views.SingleTouchWebView;

import com.app.ht.R;

@SuppressLint({"SetJavaScriptEnabled", "InlinedApi"})
public class ForgotPasswdActivity extends Activity implements View.OnClickListener{

	private static final String TAG = "ForgotPasswdActivity";
	
	private WebView webview;
	private ProgressBar progressBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		webview = new SingleTouchWebView(this);
		webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setAppCacheEnabled(true);
		settings.setLoadsImagesAutomatically(true);
		settings.setAllowFileAccess(true);
		RelativeLayout parent = new RelativeLayout(this);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The 24 dp gap leaves room for the back button, which sits 4 dp from the top-left corner.
		lp.topMargin = AndroidUtil.DisplayUtil.dpToPx(getResources(), 24);
		parent.addView(webview, lp);
		ImageView back = new ImageView(this);
		back.setImageResource(R.drawable.new_back);
		back.setId(R.id.back);
		back.setOnClickListener(this);
		LayoutParams backParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		backParams.topMargin = backParams.leftMargin = AndroidUtil.DisplayUtil.dpToPx(getResources(), 4);
		parent.addView(back, backParams);
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
		LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
		parent.addView(progressBar, lp2);
		// Hidden until the first page starts loading.
		progressBar.setVisibility(View.INVISIBLE);
		// Only the spinner is handled; link loading keeps the default WebViewClient behaviour.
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
		setContentView(parent);
		super.onCreate(savedInstanceState);
		// Called last, so the client already exists when the first page begins.
		loadWebPage();
	}
	
	private void loadWebPage(){
		// The server base comes from HongtaAsyncHttpClient; only the path is fixed here.
		String url = HongtaAsyncHttpClient.getAbsoluteUrl("/findPwd.jsp");
		Log.i(TAG,url);
		webview.loadUrl(url);
	}
	
	@Override
	protected void onDestroy() {
		// false clears only the in-memory cache and keeps cached files on disk.
		webview.clearCache(false);
		System.gc();
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.back){
			finish();
		}
	}
	
}
