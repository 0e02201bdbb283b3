/*
 * Opens the address passed in the "convertUrl" extra in a full-screen WebView with JavaScript, DOM
 * storage, file access and app cache on, under an overlaid back button. A large spinner shows from
 * each page start to its finish, and every link the page follows loads in the same view. On API 17
 * and later the page can call callback on the object named "prize" to close the screen.
 */
package cn.ixritia.mmi.hongta;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import cn.ixritia.mmi.hongta.util.AndroidUtil;
import cn.ixritia.mmi.hongta.util.Log;

import com.app.ht.R;

@SuppressLint("SetJavaScriptEnabled")
public class Exchange extends Activity implements View.OnClickListener{

	private static final String TAG = "Exchange";
	
	private WebView webview;
	private ProgressBar progressBar;
	
	/**
	 * Exposed to page script as "prize"; callback simply closes this screen.
	 */
	final class JavascriptInterface {
		
		@android.webkit.JavascriptInterface
		public void callback(){
			Exchange.this.finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		webview = new WebView(this);
		// Top padding is 130 scaled by HongTaApp.PERCENT, leaving room above the page for the back
		// button.
		webview.setPadding(0, (int)(HongTaApp.PERCENT * 130), 0, 0);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setDomStorageEnabled(true);
		webview.getSettings().setAllowFileAccess(true);
		webview.getSettings().setAppCacheEnabled(true);
		webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		RelativeLayout parent = new RelativeLayout(this);
		LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		parent.addView(webview, param);
		ImageView back = new ImageView(this);
		back.setImageResource(R.drawable.new_back);
		back.setId(R.id.back);
		back.setOnClickListener(this);
		LayoutParams backParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		backParams.topMargin = backParams.leftMargin = AndroidUtil.DisplayUtil.dpToPx(getResources(), 4);
		parent.addView(back, backParams);
		progressBar = new ProgressBar(Exchange.this, null, android.R.attr.progressBarStyleLarge);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		parent.addView(progressBar, lp);
		// Hidden until the first page starts loading.
		progressBar.setVisibility(View.INVISIBLE);
		setContentView(parent);
		super.onCreate(savedInstanceState);
		
		// The client is installed before loadUrl, so the first page already drives the spinner.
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
				// Loading the URL here and returning true keeps every link inside this WebView.
				view.loadUrl(url);
				return true;
			}
			
		});
		// Only from 4.2 on are the page's calls held to the annotated method; before it, a page
		// could reach any Java class through the object, so it isn't handed over there.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webview.addJavascriptInterface(new JavascriptInterface(), "prize");
		}
		
		// The page address comes only from the launching Intent.
		String url = getIntent().getStringExtra("convertUrl");
		
		Log.i(TAG, url);
		
		webview.loadUrl(url);
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.back){
			finish();
		}
	}

}
