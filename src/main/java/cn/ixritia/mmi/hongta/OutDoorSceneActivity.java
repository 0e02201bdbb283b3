/*
 * Shows a 3D scene page from the app's server in a full-screen WebView, built in code with a back
 * button and a centred spinner on top. onCreate configures the web view and its client, then
 * loadWebPage either loads the URL in place or hands it to an external browser and closes. The
 * external browser is used on listed models and on systems older than Honeycomb. The client shows
 * the spinner while a page loads, and onDestroy frees the web view.
 */
package cn.ixritia.mmi.hongta;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.ixritia.mmi.hongta.util.AndroidUtil;
import cn.ixritia.mmi.hongta.util.Log;
import cn.ixritia.mmi.hongta.util.httputil.HongtaAsyncHttpClient;
import cn.ixritia.mmi.hongta.views.SingleTouchWebView;

import com.app.ht.R;

@SuppressLint({ "SetJavaScriptEnabled", "InlinedApi" })
public class OutDoorSceneActivity extends Activity implements View.OnClickListener{
	private WebView webview;
	private ProgressBar progressBar;
	
	private static final String TAG = "OutDoorSceneActivity";
	
	@Override
	@SuppressLint("Recycle")
	protected void onCreate(Bundle savedInstanceState) {
		// The hardware-acceleration window flag only exists from Honeycomb (API 11) on, so older
		// systems skip it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		
		webview = new SingleTouchWebView(this);
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        WebSettings settings = webview.getSettings();
	    settings.setJavaScriptEnabled(true);
	    settings.setDomStorageEnabled(true);
	    settings.setAllowFileAccess(true);
	    settings.setSupportZoom(true);
	    settings.setBuiltInZoomControls(true);
	    settings.setAppCacheEnabled(true);
	    settings.setLoadsImagesAutomatically(true);
	    settings.setAllowFileAccess(true);
		
		RelativeLayout parent = new RelativeLayout(this);
		RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// Negative top and left margins of 20 px push the page past the parent's edge, so its
		// first 20 px on those sides are off-screen.
		webParams.setMargins(-20, -20, 0, 0);
		parent.addView(webview, webParams);
		
		ImageView back = new ImageView(this);
		back.setImageResource(R.drawable.new_back);
		back.setId(R.id.back);
		back.setOnClickListener(this);
		
		RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		// 4 dp is converted to pixels for the device density and used as both the top and the left
		// margin.
		int margin = AndroidUtil.DisplayUtil.dpToPx(getResources(), 4);
		backParams.topMargin = backParams.leftMargin = margin;
		parent.addView(back, backParams);
		
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
		RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		parent.addView(progressBar, progressParams);
		progressBar.setVisibility(View.INVISIBLE);
		
		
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
				// After each page finishes, a synthetic touch-down at (100, 100) in the view's
				// coordinates is dispatched to it, with no matching up event.
				view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 100, 100, 0));
			}
		});
		
		setContentView(parent);
		super.onCreate(savedInstanceState);
		
		loadWebPage();
	}
	
	// Compared for exact equality with AndroidUtil.DeviceUtil.getDeviceName(); a match sends the
	// page to an external browser.
	private static final String[] INCOMPATIBLE_DEVICES = {"Sony Ericsson LT26i"};

	private void loadWebPage() {
		String lastUrl = getIntent().getStringExtra("url_name");
		// If the url_name extra is missing, string concatenation yields the path /3D/null.
		String url = HongtaAsyncHttpClient.getAbsoluteUrl("/3D/" + lastUrl);
		Log.i(TAG, url);
		if(isCompatible()){
			webview.loadUrl(url);
		}else{
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// Checks that some app can handle the view intent before starting it; the activity
			// finishes either way.
			if (browserIntent.resolveActivity(getPackageManager()) != null)
				startActivity(browserIntent);
			else
				AndroidUtil.ToastUtil.show(this, "本机未安装浏览器应用，无法打开");
			this.finish();
		}
	}
	
	private boolean isCompatible(){
		String myPhone = AndroidUtil.DeviceUtil.getDeviceName();
		for(String model: INCOMPATIBLE_DEVICES){
			if(model.equals(myPhone))
				return false;
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			return true;
		else
			return false;
	}
	
	@Override
	protected void onDestroy() {
		// Passing false clears only the in-memory cache and keeps disk files; destroy comes after
		// it because the web view can't be used once destroyed.
		webview.clearCache(false);
		webview.destroy();
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			this.finish();
			break;
		}
	}

}
