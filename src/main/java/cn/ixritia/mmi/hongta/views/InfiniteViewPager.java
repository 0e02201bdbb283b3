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

	private int realCount = 1;

	public InfiniteViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRealCount(int realCount) {
		this.realCount = realCount;
	}

	/** The first page of the loop round the middle of the adapter's pages. */
	static int startItem(int count, int realCount) {
		int middle = count / 2;
		return middle - middle % realCount;
	}

	/** The page nearest to current that shows item % realCount. */
	static int nearestItem(int current, int item, int realCount) {
		int offset = ((item - current) % realCount + realCount) % realCount;
		if (offset > realCount / 2) {
			offset -= realCount;
		}
		return current + offset;
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		super.setAdapter(adapter);
		if (adapter != null && adapter.getCount() > realCount) {
			super.setCurrentItem(startItem(adapter.getCount(), realCount), false);
		}
	}

	@Override
	public void setCurrentItem(int item) {
		super.setCurrentItem(nearestItem(getCurrentItem(), item, realCount));
	}
}
