/*
 * Shows a prize web page full screen, with a back button and a loading spinner drawn over it. The
 * WebViewClient shows the spinner from page start to page finish, keeps link navigation inside the
 * view, and replaces a failed load with an inline error page. It loads the network URL passed as
 * the prizeUrl extra, or else the server's prize page for the current user.
 */
package cn.ixritia.mmi.hongta;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import cn.ixritia.mmi.hongta.util.AndroidUtil.DisplayUtil;
import cn.ixritia.mmi.hongta.util.httputil.HongtaAsyncHttpClient;

import com.app.ht.R;

@SuppressLint("SetJavaScriptEnabled")
public class GetLuck extends Activity implements OnClickListener {

	private WebView webview;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 初始化
		webview = new WebView(this);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setDomStorageEnabled(true);
		// Scripts and DOM storage are on for the page, and access to local files is off.
		webview.getSettings().setAllowFileAccess(false);
		webview.getSettings().setAppCacheEnabled(true);
		webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		RelativeLayout parent = new RelativeLayout(this);

		parent.addView(webview, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		ImageView back = new ImageView(this);
		back.setImageResource(R.drawable.new_back);
		back.setId(R.id.back);
		back.setOnClickListener(this);
		// Added after the WebView, so the button is drawn above the page.
		RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// 设置外边距
		backParams.topMargin = backParams.leftMargin = DisplayUtil
				.dpToPx(getResources(), 4);
		parent.addView(back, backParams);

		// 初始化进度圈
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);

		parent.addView(progressBar, lp);
		// Starts hidden; the client below shows it during each page load.
		progressBar.setVisibility(View.INVISIBLE);

		setContentView(parent);
		super.onCreate(savedInstanceState);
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

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loads every link in this same WebView and returns true, so no other app handles
				// the link.
				view.loadUrl(url);
				return true;
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Swaps the failed page for static HTML that has no base URL.
				String errorHtml = "<html><body><center><h2>网络中断,或者页面不存在</h2></center></body></html>";
				view.getSettings().setDefaultTextEncodingName("utf-8");
				view.loadDataWithBaseURL(null, errorHtml, "text/html", "utf-8", null);			
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
		
		String prizeUrl = getIntent().getStringExtra("prizeUrl");
		// isNetworkUrl accepts only http and https URLs, so a missing extra or any other scheme
		// falls back to the server's prize page.
		if(prizeUrl != null && URLUtil.isNetworkUrl(prizeUrl)){
			webview.loadUrl(prizeUrl);
		}else{
			webview.loadUrl(HongtaAsyncHttpClient.getAbsoluteUrl("/hongta/prizeInit?userId="
					+ HongTaApp.userId));
		}
		
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			finish();
		}
	}
}
