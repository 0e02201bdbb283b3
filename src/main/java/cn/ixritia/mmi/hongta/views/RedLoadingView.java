/*
 * Draws a small spinner. On each frame it strokes a dark grey ring of radius r around (x, y), then
 * strokes a 90-degree arc in the chosen colour over it on the box outSide, and moves the arc's
 * start angle on by 2 degrees. onDraw calls invalidate itself, so drawing repeats for as long as
 * the view is drawn. setStyle switches among three ring sizes, each fitting the fixed 82 by 82
 * pixels set in onMeasure.
 */
package cn.ixritia.mmi.hongta.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * 显示红色加载中
 */
public class RedLoadingView extends View {

	/**
	 * Start angle in degrees; onDraw adds 2 per frame, so at 60 frames a second the arc turns 120
	 * degrees a second.
	 */
	private int mStart = 0;
	private int mSweep = 90;

	public enum STYLE {
		SMALL, NORMAL, BIG
	};

	private STYLE style = STYLE.NORMAL;
	/**
	 * Ring centre and radius; each box set by setStyle is the square from (x - r, y - r) to (x +
	 * r, y + r), so the arc lies exactly on the ring, e.g. SMALL gives 40 - 19 = 21 and 40 + 19 =
	 * 59.
	 */
	private int x = 40;
	private int y = 40;
	private int r = 29;

	private Paint mPaints = new Paint();
	private RectF outSide;

	public RedLoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaints.setAntiAlias(true);
		mPaints.setStyle(Paint.Style.STROKE);
		mPaints.setStrokeWidth(4);
		mPaints.setColor(Color.RED);
		color = Color.RED;

		// the NORMAL box of setStyle, centred on the circle at x = y = 40 with r = 29
		outSide = new RectF(11, 11, 69, 69);
		// Random start angle from 0 to 359; the colour constructor leaves it at 0.
		mStart = new Random().nextInt(360);
	}

	private int color;

	public RedLoadingView(Context context, int color) {
		super(context);

		mPaints.setAntiAlias(true);
		mPaints.setStyle(Paint.Style.STROKE);
		mPaints.setStrokeWidth(4);
		mPaints.setColor(color);
		this.color = color;

		outSide = new RectF(11, 11, 69, 69);

	}

	/**
	 * Any value other than SMALL or NORMAL, null included, selects the BIG geometry.
	 */
	public void setStyle(STYLE style) {
		if (style == STYLE.SMALL) {
			outSide = new RectF(21, 21, 59, 59);
			y = 40;
			x = 40;
			r = 19;
		} else if (style == STYLE.NORMAL) {
			outSide = new RectF(11, 11, 69, 69);
			y = 40;
			x = 40;
			r = 29;
		} else {
			outSide = new RectF(2, 2, 80, 80);
			y = 41;
			x = 41;
			r = 39;
		}

	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// 背景（透明）
		canvas.drawColor(Color.TRANSPARENT);
		
		// 黑色背景
		mPaints.setColor(Color.parseColor("#272828"));
		canvas.drawCircle(x, y, r, mPaints);

		// 色弧
		mPaints.setColor(color);	//rrggbb
		// A sweep of 90 makes the arc a quarter of the ring.
		canvas.drawArc(outSide, mStart, mSweep, false, mPaints);
		mStart += 2;
		// Asking for another frame from inside onDraw keeps the animation running without a timer.
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's measure specs are ignored: the view is always 82 by 82 pixels, which is the
		// size the BIG box of 2 to 80 needs.
		setMeasuredDimension(82, 82);
	}

}
