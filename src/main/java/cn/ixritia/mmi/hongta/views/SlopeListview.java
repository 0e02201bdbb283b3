/*
 * Shows a ListView that shifts each child sideways by an amount that grows the higher the child
 * sits, so the rows form a slope. Static transformations are enabled, so the list asks
 * getChildStaticTransformation for a matrix each time it draws a child.
 */
package cn.ixritia.mmi.hongta.views;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.ListView;

import cn.ixritia.mmi.hongta.HongTaApp;

public class SlopeListview extends ListView {
	private float tanX = 2.8f;
	private Camera mCamera = new Camera();

	public SlopeListview(Context context) {
		super(context);
		setStaticTransformationsEnabled(true);
		setVerticalFadingEdgeEnabled(false);	//fading edges
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.AbsListView#getChildStaticTransformation(android.view.View, android.view.animation.Transformation)
	 * child item
	 * transformation
	 */
	@Override
	protected boolean getChildStaticTransformation(View child,
			Transformation transformation) {
		Matrix matrix = transformation.getMatrix();
		int top = child.getTop();
		// The offset is (screen height - child top) / 2.8, e.g. with screenHeight 800 a row at top
		// 100 shifts right by 250 pixels, and a row with its top at 800 does not shift.
		float transformX = (HongTaApp.screenHeight - top) / tanX;
		// save and restore keep one child's translation out of the shared Camera when the next
		// child is handled.
		mCamera.save();
		mCamera.translate(transformX, 0, 0);
		mCamera.getMatrix(matrix);
		mCamera.restore();
		
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	};

}
