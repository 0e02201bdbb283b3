/*
 * Builds a full-screen vertical pager on ScrollView: each page is one screen tall, and when the
 * finger lifts, handleScroll snaps to a page, jumping between page 1 and page initPosition at the
 * ends so the pages loop. After each snap a background thread reads the scroll offset every 500 ms
 * and, once it stops changing, sends an empty message carrying index to the handler from
 * setHandler. Flings run at a quarter of their speed. Only the three-argument constructor sets
 * index, childCount and initPosition, and the AttributeSet constructor installs no touch listener.
 */
package cn.ixritia.mmi.hongta.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import cn.ixritia.mmi.hongta.HongTaApp;

/**
 * 实现垂直的Gallery (全屏滑动)
 */
public class VertionalGallery extends ScrollView {

	/**
	 * Page the view is snapped to, counted in screens from the top; page p sits at scroll offset p
	 * * sh.
	 */
	private int currentPosition = 2;

	/**
	 * 定义handle 与调用该控件的activity的ui作传递
	 */
	private Handler handler;
	/**
	 * 记录y坐标
	 */
	int preY;

	/**
	 * Set to false before each polling thread starts and to true by a thread once scrolling has
	 * stopped, which ends its loop.
	 */
	private boolean isDone = false;

	/**
	 * 初始完全显示的起始位置
	 */
	public int initPosition;
	private int childCount;
	private int index;

	// 屏幕高度
	private int sh = HongTaApp.screenHeight;

	public VertionalGallery(Context context) {
		super(context);
		setVerticalScrollBarEnabled(false);
		setVerticalFadingEdgeEnabled(false);
		setOnTouchListener(new MyTouch());
	}

	public VertionalGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VertionalGallery(Context context, int flagIndex, int childcount) {
		this(context);
		index = flagIndex;
		childCount = childcount;
		// E.g. childCount 3 gives initPosition 4, the last page handleScroll snaps to.
		initPosition = childCount * 2 - 2;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public int getChildCountS() {

		return childCount;
	}

	@Override
	public void fling(int velocityY) {
		// Quartering the velocity shortens each fling.
		super.fling(velocityY / 4);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected int computeVerticalScrollRange() {
		return super.computeVerticalScrollRange();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * The offset at release decides the case. Within half a screen of the top it jumps to page
	 * initPosition. At or beyond half a screen past initPosition it jumps to page 1. Otherwise it
	 * animates to the current page, or one page up or down when the offset is more than half a
	 * screen away. E.g. with sh 800 on page 2, a release at 1150 lies between 800 and 1200, so it
	 * goes to page 1. An offset more than a screen from the current page matches none of the inner
	 * cases and is not moved.
	 */
	private void handleScroll() {
		int scrollY = getScrollY();
		if (scrollY <= 0.5 * sh) {
			scrollTo(0, initPosition * sh);
			currentPosition = initPosition;
		} else if (scrollY >= (initPosition + 0.5) * sh) {
			scrollTo(0, sh);
			currentPosition = 1;
		} else {
			if (scrollY > (currentPosition - 0.5) * sh
					&& scrollY < (currentPosition + 0.5) * sh) {
				smoothScrollTo(0, currentPosition * sh);
			} else if (scrollY <= (currentPosition - 0.5) * sh
					&& scrollY >= (currentPosition - 1) * sh) {
				currentPosition--;
				smoothScrollTo(0, currentPosition * sh);
			} else if (scrollY >= (currentPosition + 0.5) * sh
					&& scrollY <= (currentPosition + 1) * sh) {
				currentPosition++;
				smoothScrollTo(0, currentPosition * sh);
			}
		}
		// Polling starts after every release, whether the move was an instant jump or an
		// animation.
		notifySelected();
	}

	private void notifySelected() {
		isDone = false;
		new RunnableGetImageY().start();
	}

	public void resetPosition() {
		smoothScrollTo(0, currentPosition * HongTaApp.screenHeight);
	}

	public int getCurrentPosition() {
		return currentPosition;
	}

	class MyTouch implements OnTouchListener {
		int discX = 0;
		int discY = 0;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				discY = (int) event.getRawY();
				discX = (int) event.getRawX();
				return false;
			case MotionEvent.ACTION_MOVE:
				int currentY = (int) event.getRawY();
				// A move of less than 10 pixels from the down point is consumed, so small jitters
				// do not scroll; larger moves pass through to ScrollView.
				return Math.abs(currentY - discY) >= 10 ? false : true;
			case MotionEvent.ACTION_UP:
				// Consuming UP keeps ScrollView from handling the release itself, so handleScroll
				// alone settles the position.
				handleScroll();
				return true;
			}

			return false;
		}

	}

	/**
	 * 滚动越过首尾时循环修正当前位置
	 */
	public void checkResize() {
		// Unlike handleScroll, this moves instantly and by one page only. It wraps from
		// initPosition to 1 going down and from 1 to initPosition going up, and an offset of
		// exactly 0 always jumps to initPosition.
		int h = getScrollY();

		if (h > currentPosition * sh + (0.5 * sh)) {
			if (currentPosition == initPosition) {
				scrollTo(0, sh);
				currentPosition = 1;
			} else {
				currentPosition++;
				scrollTo(0, currentPosition * sh);
			}
		}

		if (h == 0) {
			scrollTo(0, initPosition * sh);
			currentPosition = initPosition;
		} else if (h < (currentPosition - 0.5) * sh) {
			if (currentPosition == 1) {
				scrollTo(0, initPosition * sh);
				currentPosition = initPosition;
			} else {

				currentPosition--;
				scrollTo(0, currentPosition * sh);
			}
		}

	}

	/**
	 * 用定時器監控控件的Y，測試控件是否在滑動
	 */
	public class RunnableGetImageY extends Thread {

		@Override
		public void run() {
			try {
				while (!isDone) {
					int nowY = getScrollY();
					// Two reads 500 ms apart that match count as stopped; preY carries the last
					// read from one loop to the next.
					if (nowY == preY) {
						isDone = true;
						if (handler != null) {
							// The message's what is the index given to the constructor; it carries
							// no page number.
							handler.sendEmptyMessage(index);
						}
					}
					preY = nowY;
					Thread.sleep(500);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
