package cn.ixritia.mmi.hongta.views;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView that takes single-pointer touches only, so that a second finger does not zoom.
 */
public class SingleTouchWebView extends WebView {

	public SingleTouchWebView(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getPointerCount() > 1) {
			// The event is consumed here without reaching WebView, so no two-finger gesture, pinch
			// zoom included, takes effect.
			return true;
		}
		return super.onTouchEvent(event);
	}
}
