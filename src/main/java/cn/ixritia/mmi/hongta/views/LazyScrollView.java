package cn.ixritia.mmi.hongta.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that tells its listener when it reaches the top or the end of its content.
 */
public class LazyScrollView extends ScrollView {

	public interface OnScrollListener {
		void onTop();

		void onScroll();

		void onBottom();
	}

	private View view;
	private OnScrollListener onScrollListener;

	public LazyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The scrolled content, the only child. */
	public View getView() {
		// The child is cached on the first call that finds one. A child added in its place later
		// is not seen.
		if (view == null && getChildCount() > 0) {
			view = getChildAt(0);
		}
		return view;
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollListener == null || getView() == null) {
			return;
		}
		// The end is tested first, so content no taller than the view reports onBottom even at t
		// == 0. Relies on getView() above having set view.
		if (t + getHeight() >= view.getMeasuredHeight()) {
			onScrollListener.onBottom();
		} else if (t == 0) {
			onScrollListener.onTop();
		} else {
			onScrollListener.onScroll();
		}
	}
}
