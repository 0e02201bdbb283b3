package cn.ixritia.mmi.hongta.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that reports every scroll change to a listener before the default handling
 * runs.
 */
public class HorizontalGallery extends HorizontalScrollView {

	private OnHorizontalChangeListener listener;

	public HorizontalGallery(Context context) {
		super(context);
	}

	public HorizontalGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnHorizontalChangeListener(OnHorizontalChangeListener listener) {
		this.listener = listener;
	}

	@Override
	protected int computeHorizontalScrollOffset() {
		return getScrollX();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		if (listener != null) {
			listener.onHorizontalScroll(l, oldl);
		}
		super.onScrollChanged(l, t, oldl, oldt);
	}

	public static interface OnHorizontalChangeListener {
		public void onHorizontalScroll(int scrollX, int oldScrollX);
	}
}
