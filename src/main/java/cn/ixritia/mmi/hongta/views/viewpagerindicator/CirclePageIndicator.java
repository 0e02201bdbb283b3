/*
 * Draws a row or column of circles, one for each page of an attached ViewPager, with a filled
 * circle over the current page that can slide between circles as the pager scrolls. Colours,
 * radius, stroke, orientation, centring and snapping come from styled attributes with resource
 * defaults, read once in the constructor. setViewPager makes this view the pager's page-change
 * listener, so the pager's scroll and selection callbacks update mCurrentPage and mPageOffset and
 * trigger a redraw. Each callback is then passed on to any listener given through
 * setOnPageChangeListener. onMeasure and onDraw both take the page count from the pager's adapter.
 */
package cn.ixritia.mmi.hongta.views.viewpagerindicator;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.app.ht.R;

/**
 * One circle per page of its ViewPager, the current one filled.
 */
public class CirclePageIndicator extends View implements PageIndicator {

	private final Paint mPaintPageFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mRadius;
	private int mOrientation;
	private boolean mCentered;
	private boolean mSnap;
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mCurrentPage;
	private float mPageOffset;

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		// The theme's indicator style attribute is the default style, so theme-level styling
		// applies when the layout sets none.
		this(context, attrs, R.attr.vpiCirclePageIndicatorStyle);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final Resources res = getResources();
		// Each attribute falls back to a resource default when neither the layout nor the style
		// sets it, and the TypedArray is recycled once all are read.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CirclePageIndicator,
				defStyle, 0);
		mCentered = a.getBoolean(R.styleable.CirclePageIndicator_centered,
				res.getBoolean(R.bool.default_circle_indicator_centered));
		mOrientation = a.getInt(R.styleable.CirclePageIndicator_android_orientation,
				res.getInteger(R.integer.default_circle_indicator_orientation));
		mPaintPageFill.setStyle(Paint.Style.FILL);
		mPaintPageFill.setColor(a.getColor(R.styleable.CirclePageIndicator_pageColor,
				res.getColor(R.color.default_circle_indicator_page_color)));
		mPaintStroke.setStyle(Paint.Style.STROKE);
		mPaintStroke.setColor(a.getColor(R.styleable.CirclePageIndicator_strokeColor,
				res.getColor(R.color.default_circle_indicator_stroke_color)));
		mPaintStroke.setStrokeWidth(a.getDimension(R.styleable.CirclePageIndicator_strokeWidth,
				res.getDimension(R.dimen.default_circle_indicator_stroke_width)));
		mPaintFill.setStyle(Paint.Style.FILL);
		mPaintFill.setColor(a.getColor(R.styleable.CirclePageIndicator_fillColor,
				res.getColor(R.color.default_circle_indicator_fill_color)));
		mRadius = a.getDimension(R.styleable.CirclePageIndicator_radius,
				res.getDimension(R.dimen.default_circle_indicator_radius));
		mSnap = a.getBoolean(R.styleable.CirclePageIndicator_snap,
				res.getBoolean(R.bool.default_circle_indicator_snap));
		// A background is applied only when one is given; otherwise the view keeps the background
		// it already has.
		Drawable background = a.getDrawable(R.styleable.CirclePageIndicator_android_background);
		if (background != null) {
			setBackgroundDrawable(background);
		}
		a.recycle();
	}

	/**
	 * Gives zero while no pager or adapter is attached, and onDraw then draws nothing.
	 */
	private int pageCount() {
		return mViewPager == null || mViewPager.getAdapter() == null ? 0
				: mViewPager.getAdapter().getCount();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = pageCount();
		if (count == 0) {
			return;
		}
		boolean horizontal = mOrientation == LinearLayout.HORIZONTAL;
		int longSize = horizontal ? getWidth() : getHeight();
		int longStart = horizontal ? getPaddingLeft() : getPaddingTop();
		int longEnd = horizontal ? getPaddingRight() : getPaddingBottom();
		int shortStart = horizontal ? getPaddingTop() : getPaddingLeft();
		// Circle centres are three radii apart, which is one diameter plus a gap of one radius;
		// with radius 4 the centres fall at 4, 16 and 28 past the padding.
		float step = mRadius * 3;
		float shortOffset = shortStart + mRadius;
		float longOffset = longStart + mRadius;
		if (mCentered) {
			// Shifts the start toward the middle of the padded length. For example, width 200, no
			// padding, radius 4 and 3 pages give 4 + 100 - 18 = 86, so the centres are at 86, 98
			// and 110.
			longOffset += (longSize - longStart - longEnd) / 2.0f - count * step / 2.0f;
		}
		// With a stroke, the page fill shrinks by half the stroke width so the stroke drawn at
		// mRadius forms the outer ring; without a stroke the fill keeps the full radius and no
		// stroke is drawn.
		float strokeRadius = mPaintStroke.getStrokeWidth() > 0
				? mRadius - mPaintStroke.getStrokeWidth() / 2.0f : mRadius;
		for (int i = 0; i < count; i++) {
			float along = longOffset + i * step;
			float x = horizontal ? along : shortOffset;
			float y = horizontal ? shortOffset : along;
			canvas.drawCircle(x, y, strokeRadius, mPaintPageFill);
			if (strokeRadius != mRadius) {
				canvas.drawCircle(x, y, mRadius, mPaintStroke);
			}
		}
		// Without snap, the fill moves with the scroll fraction, so page 1 at offset 0.5 sits
		// halfway between circles 1 and 2; with snap it moves only when mCurrentPage changes.
		float current = mSnap ? mCurrentPage : mCurrentPage + mPageOffset;
		float along = longOffset + current * step;
		canvas.drawCircle(horizontal ? along : shortOffset, horizontal ? shortOffset : along,
				mRadius, mPaintFill);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		boolean horizontal = mOrientation == LinearLayout.HORIZONTAL;
		int count = pageCount();
		// Length along the row is count diameters plus count - 1 gaps of one radius, plus one
		// pixel; for 3 pages of radius 4 that is 24 + 8 + 1 = 33.
		int along = (int) (count * 2 * mRadius + (count - 1) * mRadius) + 1;
		int across = (int) (2 * mRadius + 1);
		int width = horizontal ? along + getPaddingLeft() + getPaddingRight()
				: across + getPaddingLeft() + getPaddingRight();
		int height = horizontal ? across + getPaddingTop() + getPaddingBottom()
				: along + getPaddingTop() + getPaddingBottom();
		// resolveSize lets an exact or at-most spec from the parent cap or replace the wanted
		// size.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	public void setViewPager(ViewPager view) {
		// Returns early for the pager that is already attached, so its listener is not set again.
		if (mViewPager == view) {
			return;
		}
		mViewPager = view;
		// This replaces whatever page-change listener the pager had, so other code that wants the
		// callbacks must register through this view's setOnPageChangeListener.
		mViewPager.setOnPageChangeListener(this);
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		// The pager is attached first because setCurrentItem moves it.
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		mViewPager.setCurrentItem(item);
		// mCurrentPage is set here as well as in onPageSelected, so the next draw shows the new
		// page.
		mCurrentPage = item;
		invalidate();
	}

	@Override
	public void notifyDataSetChanged() {
		// A new page count changes the measured size, so layout is requested as well as a redraw.
		requestLayout();
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// position is the page before the scroll and positionOffset is its fraction toward the
		// next page, which onDraw uses when not snapping.
		mCurrentPage = position;
		mPageOffset = positionOffset;
		invalidate();
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		mCurrentPage = position;
		// The offset is reset so the fill rests exactly on the selected circle.
		mPageOffset = 0;
		invalidate();
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// State changes do not affect drawing; they are only forwarded.
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}
}
