/*
 * Draws product types as a wheel of labels around a centre 50 scaled units left of the view, and
 * turns it with vertical drags. Control runs as in CircleView. setPercent sets the geometry, and
 * setChild chooses a layout for fewer than, exactly, or more than 12 types. Drags change
 * currentDegree, and lifting the finger snaps the wheel to 30 degrees and reports the type at 0
 * degrees.
 */
package cn.ixritia.mmi.hongta.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import cn.ixritia.mmi.hongta.model.ProductType;
import cn.ixritia.mmi.hongta.util.Log;

import com.app.ht.R;

import java.util.List;

public class LeftCircleView extends View {
	private float preY;
	private float BR;
	private float cX;
	private float cY;
	private final double DEGREE = 30D;
	/**
	 * setChild does not reset this, so a new list is drawn at the turn already reached.
	 */
	private double currentDegree;
	private List<ProductType> child;
	private ItemSelectedChangeListener onChangeListener;
	private Paint mPaint;
	private ProductType[] tempChild = new ProductType[12];
	/**
	 * (n - 1) * 30 for a short list: with 4 types the wheel turns between 0 and -90.
	 */
	private int canMoveDegree = 0;
	private float percent = 0.0f;

	public LeftCircleView(Context context) {
		super(context);
		mPaint = new Paint();
		mPaint.setColor(getResources().getColor(R.color.white));
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setTextSize(26.0f);

	}

	public void setOnItemSelectedChangeListener(ItemSelectedChangeListener onChangeListener) {
		this.onChangeListener = onChangeListener;
	}

	public void setPercent(float per) {
		percent = per;
		BR = 319f * percent;
		// Radius 319 and centre (-50, 330), all scaled by per. BR divides drag distance, so this
		// must run before touches.
		cX = -50f * percent;
		cY = 330f * percent;
	}

	public void setChild(List<ProductType> data) {
		this.child = data;
		int length = data.size();
		if (length < 12) {
			TYPE = HALFCIRCLE;
			digitalPart = length;
			canMoveDegree = (digitalPart - 1) * 30;
		} else if (length == 12) {
			TYPE = ONECIRCLE;
		} else if (length > 12) {
			TYPE = NCIRCLE;
			intPart = length / 12;
			digitalPart = length - intPart * 12;
			// Slots 0..5 hold the first six types and 6..11 the last six, so slot 11, drawn at 30
			// degrees before any turn, holds the type just before type 0.
			int j = 6;
			for (int i = 0; i < 6; i++) {
				tempChild[i] = data.get(i);
			}
			for (int i = data.size() - 6; i < data.size(); i++) {
				tempChild[j] = data.get(i);
				j++;
			}
		}
		invalidate();
	}

	private final int UNKNOWN = -2, HALFCIRCLE = -1, ONECIRCLE = 0, NCIRCLE = 1;
	private int TYPE = UNKNOWN, intPart = 0, digitalPart = 0;

	@Override
	protected void onDraw(Canvas canvas) {
		if (TYPE == UNKNOWN) {
			return;
		}
		switch (TYPE) {
		case HALFCIRCLE:
			drawHALFCIRCLE(canvas);
			break;
		case ONECIRCLE:
			drawCIRCLE(canvas);
			break;
		case NCIRCLE:
			drawNCIRCLE(canvas);
			break;
		default:
			break;
		}
	}

	/**
	 * 0 degrees lies right of the centre and 90 straight above, since x adds the cosine.
	 */
	private float[] getPoint(double degree) {
		double real = Math.PI * degree / 180;
		double HD = BR * (Math.cos(real));
		double VD = BR * (Math.sin(real));
		float pointX = (float) (cX + HD);
		float pointY = (float) (cY - VD);
		float[] point = new float[] { pointX, pointY };
		return point;
	}

	private void drawHALFCIRCLE(Canvas canvas) {
		if (digitalPart == 1) {
			float[] point = getPoint(0d);
			Path path = new Path();
			path.moveTo(cX, cY);
			path.lineTo(point[0], point[1]);
			ProductType temp = child.get(0);
			String simpleName = temp.getSimpleName();
			// Text runs outward from the centre and starts BR - (length + 2) * 20 along the path,
			// so it ends near the rim; with BR 319, a 4-character name starts at 199.
			canvas.drawTextOnPath(simpleName, path, BR - (simpleName.length()+2) * 20, 8f, mPaint);
		} else {
			for (int i = 0; i < digitalPart; i++) {
				double itemDegree = 360 - (i * DEGREE + currentDegree);
				float[] point = getPoint(itemDegree);
				Path path = new Path();
				path.moveTo(cX, cY);
				path.lineTo(point[0], point[1]);
				ProductType temp = child.get(i);
				String simpleName = temp.getSimpleName();
				canvas.drawTextOnPath(simpleName, path, BR - (simpleName.length()+2) * 20, 8f, mPaint);
			}
		}
	}

	private void drawCIRCLE(Canvas canvas) {
		for (int i = 0; i < child.size(); i++) {
			// Nothing is skipped or wrapped here. Sine and cosine repeat every 360 degrees, so
			// angles outside 0..360 still land on the circle.
			double itemDegree = 360 - (i * DEGREE + currentDegree);
			float[] point = getPoint(itemDegree);
			Path path = new Path();
			path.moveTo(cX, cY);
			path.lineTo(point[0], point[1]);
			ProductType temp = child.get(i);
			String simpleName = temp.getSimpleName();
			canvas.drawTextOnPath(simpleName, path, BR - (simpleName.length()+2) * 20, 8f, mPaint);
		}
	}

	private void drawNCIRCLE(Canvas canvas) {
		for (int i = 0; i < 12; i++) {
			double itemDegree = 360 - (i * DEGREE + currentDegree);
			float[] point = getPoint(itemDegree);
			Path path = new Path();
			path.moveTo(cX, cY);
			path.lineTo(point[0], point[1]);
			// Labels come from tempChild, the window that resort fills and selection reads.
			ProductType temp = tempChild[i];
			String simpleName = temp.getSimpleName();
			canvas.drawTextOnPath(simpleName, path, BR - (simpleName.length()+2) * 20, 8f, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			preY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			digitalDegree(preY, y);
			preY = y;
			break;
		case MotionEvent.ACTION_UP:
			resize();
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Same snap as CircleView: whole degrees of at most 16 past a multiple of 30 are cut back, and
	 * 17 or more are filled up. -47.5 gives c = -17, so 13 is subtracted and last (-0.5) is taken
	 * off, ending at -60.
	 */
	private void resize() {
		int intDr = (int) currentDegree;
		int d = intDr / 30;
		double result = currentDegree - (d * 30);
		int c = (int) result;
		double last = result - c;
		if (c > 0 && c <= 16) {
			while (c > 0) {
				currentDegree -= 1;
				c = c - 1;
				invalidate();
			}
			currentDegree = currentDegree - last;
			invalidate();
		} else if (c == 0) {
			currentDegree = currentDegree - last;
			invalidate();
		} else if (c < 0 && c >= -16) {
			while (c < 0) {
				currentDegree += 1;
				c = c + 1;
				invalidate();
			}
			currentDegree = currentDegree - last;
			invalidate();
		} else if (c > 15 && c < 30) {
			int p = 30 - c;
			while (p > 0) {
				currentDegree += 1;
				p = p - 1;
				invalidate();
			}
			currentDegree = currentDegree - last;
			invalidate();
		} else if (c < -15 && c > -30) {
			int p = 30 + c;
			while (p > 0) {
				currentDegree -= 1;
				p = p - 1;
				invalidate();
			}
			currentDegree = currentDegree - last;
			invalidate();
		}
		getSelectedIndex();

	}

	/**
	 * Chooses the type left at 0 degrees once the wheel has snapped. For a short list, -30 gives
	 * type 1; for 12 types, +60 gives step 2 and type 10.
	 */
	private void getSelectedIndex() {
		// no types, nothing to select
		if (child.isEmpty()) {
			return;
		}
		int i = (int) (currentDegree / 30) % child.size();
		ProductType selected = null;
		if (TYPE == HALFCIRCLE) {
			i = -1 * i;
			selected = child.get(i);
		} else if (TYPE == ONECIRCLE) {
			if (i > 0) {
				i = child.size() - i;
			} else if (i < 0) {
				i = -1 * i;
			}
			selected = child.get(i);
		} else if (TYPE == NCIRCLE) {
			i = (int) (currentDegree / 30) % tempChild.length;
			if (i > 0) {
				i = tempChild.length - i;
			} else if (i < 0) {
				i = -1 * i;
			}
			int selectedIndex = i % 12;
			resort(selectedIndex);
			selected = tempChild[selectedIndex];
		}
		if (onChangeListener != null) {
			onChangeListener.onChange(selected);
		}
	}

	/**
	 * Fills the five slots after selectedIndex and the six before it with neighbouring types by
	 * index, wrapping slot numbers at 12 and list positions at the list size. With 15 types, index
	 * 1 and slot 3, slots 2, 1, 0, 11, 10, 9 get types 0, 14, 13, 12, 11, 10.
	 */
	private void resort(int selectedIndex) {
		ProductType temp = tempChild[selectedIndex];
		int currentIndexP = temp.index;
		int currentIndexM = temp.index;
		for (int i = selectedIndex + 1; i < selectedIndex + 6; i++) {
			currentIndexP++;
			if (currentIndexP > child.size()) {
				currentIndexP -= child.size();
			}
			Log.d("i", "i=" + i);
			Log.d("currentIndexP", "currentIndexP=" + currentIndexP);
			if (i > 11) {
				tempChild[i % 12] = child.get(currentIndexP % child.size());
			} else {
				tempChild[i] = child.get(currentIndexP % child.size());
			}
		}

		for (int i = selectedIndex - 1; i > selectedIndex - 7; i--) {
			currentIndexM--;
			if (currentIndexM < 0) {
				currentIndexM += child.size();
			}
			if (i < 0) {
				tempChild[i + 12] = child.get(currentIndexM);
			} else {
				tempChild[i] = child.get(currentIndexM);
			}
		}
	}

	/**
	 * A vertical move becomes asin(move / BR) in degrees, rounded to two places. Upward moves give
	 * negative steps, and a short list drops any step that would leave 0..-canMoveDegree.
	 */
	private void digitalDegree(float preY, float y) {
		double deltaDegree = 0;
		if (preY > y) {
			deltaDegree = getTwo(-Math.toDegrees(Math.asin((preY - y) / BR)));
		} else {
			deltaDegree = getTwo(Math.toDegrees(Math.asin((y - preY) / BR)));
		}
		if (TYPE == HALFCIRCLE) {
			if (canMoveDegree != 0) {
				double temp = currentDegree + deltaDegree;
				if (temp <= 0 && temp >= -canMoveDegree) {
					currentDegree = temp;
					invalidate();
				}
			}
		} else {
			currentDegree += deltaDegree;
			invalidate();
		}
	}

	private double getTwo(double d) {
		return Math.round(100.00 * d) / 100.00;
	}

}
