/*
 * Draws the outlines of two red right-hand half-ellipses, one inside the other, over a transparent
 * background.
 */
package cn.ixritia.mmi.hongta.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.app.ht.R;

public class TestView extends View {

	RectF outSide = new RectF(-300, 5, 200, 490);
	RectF inner = new RectF(-150, 150, 30, 350);

	private Paint mPaints = new Paint();

	public TestView(Context context) {
		super(context);
		
		mPaints.setAntiAlias(true);
		mPaints.setStyle(Paint.Style.STROKE);
		mPaints.setStrokeWidth(4);
		mPaints.setColor(Color.RED);

		setBackgroundDrawable(getResources().getDrawable(R.drawable.color_transparent_drawable));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Starting at 270 degrees (the top) and sweeping 180 degrees clockwise draws the right
		// half; both ovals are centred left of the view's edge (x = -50 and -60), so the arcs
		// bulge in from the left side.
		canvas.drawArc(outSide, 270, 180, false, mPaints);
		canvas.drawArc(inner, 270, 180, false, mPaints);

		super.onDraw(canvas);
	}

}
