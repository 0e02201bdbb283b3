package cn.ixritia.mmi.hongta.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that reports every scroll change to a listener before the default handling
 * runs, and each drag step that did not move as an unchanged offset.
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

	/**
	 * A drag step is clamped here. This framework reports only offsets that changed, so a step held
	 * against an end is reported here as the unchanged offset, as a drag step always was.
	 */
	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
			int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		boolean clamped = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
				maxOverScrollX, maxOverScrollY, isTouchEvent);
		if (isTouchEvent && listener != null && getScrollX() == scrollX) {
			listener.onHorizontalScroll(scrollX, scrollX);
		}
		return clamped;
	}

	public static interface OnHorizontalChangeListener {
		public void onHorizontalScroll(int scrollX, int oldScrollX);
	}
}
