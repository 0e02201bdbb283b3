package cn.ixritia.mmi.hongta.views;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A ViewPager over an adapter of Integer.MAX_VALUE pages that shows realCount pages in a loop.
 * It starts far from page 0, so that it can be swiped both ways, and setCurrentItem(tab) moves to
 * the nearest page that shows that tab.
 */
public class InfiniteViewPager extends ViewPager {

	/** Loops before the first page: ViewPager places page n at n x page width, an int. */
	static final int START_LOOPS = 500;

	private int realCount = 1;

	public InfiniteViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * realCount must be at least 1, since both helpers divide by it. Set it before setAdapter,
	 * which uses it to place the start page.
	 */
	public void setRealCount(int realCount) {
		this.realCount = realCount;
	}

	/** The first page of the loop START_LOOPS loops from page 0, or round the middle of fewer pages. */
	static int startItem(int count, int realCount) {
		// For Integer.MAX_VALUE pages and realCount 4 this is 500 x 4 = 2000. It is always a
		// multiple of realCount, so it shows tab 0.
		return Math.min(START_LOOPS, count / 2 / realCount) * realCount;
	}

	/** The page nearest to current that shows item % realCount. */
	static int nearestItem(int current, int item, int realCount) {
		// The extra + realCount keeps a negative % result in range. From page 2001 with realCount
		// 4, item 3 gives offset 2 (page 2003) and item 0 gives 3, then -1 (page 2000).
		int offset = ((item - current) % realCount + realCount) % realCount;
		if (offset > realCount / 2) {
			offset -= realCount;
		}
		return current + offset;
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		super.setAdapter(adapter);
		// Only an adapter with more pages than realCount is moved off page 0. The move is not
		// animated.
		if (adapter != null && adapter.getCount() > realCount) {
			super.setCurrentItem(startItem(adapter.getCount(), realCount), false);
		}
	}

	@Override
	public void setCurrentItem(int item) {
		// Only this one-argument form maps a tab to a page. setCurrentItem(item, smooth) goes to
		// page item as given.
		super.setCurrentItem(nearestItem(getCurrentItem(), item, realCount));
	}
}
