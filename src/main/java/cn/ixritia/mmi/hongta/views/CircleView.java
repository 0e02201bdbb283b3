/*
 * Draws a list of products as a wheel of labels laid along radii and turns it with vertical drags.
 * setPercent sets the geometry and setChild picks a layout by list size: fewer than 12 items,
 * exactly 12, or more, where a 12-slot window is drawn in place of the list. Until setChild runs,
 * nothing is drawn. Drags change currentDegree, which every draw reads; lifting the finger snaps
 * it to a 30-degree step and reports the item at 0 degrees to the listener.
 */
package cn.ixritia.mmi.hongta.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import cn.ixritia.mmi.hongta.model.ProductType;

import com.app.ht.R;

import java.util.List;

public class CircleView extends View {
	private float preY;
	private float BR;
	private float cX;
	private float cY;
	private final double DEGREE = 30D;
	/**
	 * Wheel rotation in degrees, added to each item's angle; an upward drag makes it smaller.
	 */
	private double currentDegree;
	private List<ProductType.ProductSimple> child;
	private ItemSelectedChangeListener onChangeListener;
	private Paint mPaint;
	private ProductType.ProductSimple[] tempChild = new ProductType.ProductSimple[12];
	/**
	 * For a short list it is (n - 1) * 30, so with 5 items currentDegree stays within -120..0.
	 */
	private int canMoveDegree = 0;
	private float percent = 0.0f;

	public CircleView(Context context) {
		super(context);
		mPaint = new Paint();
		mPaint.setColor(getResources().getColor(R.color.white));
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setTextSize(26.0f);
		initLayerType();

	}

	public void setOnItemSelectedChangeListener(ItemSelectedChangeListener onChangeListener) {
		this.onChangeListener = onChangeListener;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void initLayerType() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	/**
	 * Scales radius 319 and centre (519, 330) by per. BR divides drag distance in digitalDegree,
	 * so this must run before the first touch.
	 */
	public void setPercent(float per) {
		percent = per;
		BR = 319f * percent;
		cX = 519f * percent;
		cY = 330f * percent;
	}

	public void setChild(List<ProductType.ProductSimple> child) {
		this.child = child;
		int length = child.size();
		currentDegree = 0;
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
			// Slots 0..5 take the first six items and slots 6..11 take the last six, so with 20
			// items slot 11 holds item 19, drawn just above item 0.
			int j = 6;
			for (int i = 0; i < 6; i++) {
				tempChild[i] = child.get(i);
			}
			for (int i = child.size() - 6; i < child.size(); i++) {
				tempChild[j] = child.get(i);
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
	 * 0 degrees lies left of the centre and 90 straight above it, so 330 sits below the
	 * horizontal.
	 */
	private float[] getPoint(double degree) {
		double real = Math.PI * degree / 180;
		double HD = BR * (Math.cos(real));
		double VD = BR * (Math.sin(real));
		float pointX = (float) (cX - HD);
		float pointY = (float) (cY - VD);
		float[] point = new float[] { pointX, pointY };
		return point;
	}

	private void drawHALFCIRCLE(Canvas canvas) {
		if (digitalPart == 1) {
			float[] point = getPoint(0d);
			Path path = new Path();
			path.moveTo(point[0], point[1]);
			path.lineTo(cX, cY);
			canvas.drawTextOnPath(child.get(0).getShortName(), path, 20f, 8f, mPaint);
		} else {
			for (int i = 0; i < digitalPart; i++) {
				double itemDegree = 360 - (i * DEGREE + currentDegree);
				float[] point = getPoint(itemDegree);
				Path path = new Path();
				path.moveTo(point[0], point[1]);
				path.lineTo(cX, cY);
				ProductType.ProductSimple temp = child.get(i);
				canvas.drawTextOnPath(temp.getShortName(), path, 20f, 8f, mPaint);
			}
		}
	}

	private void drawCIRCLE(Canvas canvas) {
		for (int i = 0; i < child.size(); i++) {
			// wrapped into 0 to 360, however far the wheel turned
			double itemDegree = ((360 - (i * DEGREE + currentDegree)) % 360 + 360) % 360;
			// Angles strictly between 90 and 270 fall right of the centre and are skipped, so only
			// the left half of the wheel is drawn.
			if(itemDegree>90&&itemDegree<270){
				continue;
			}
			float[] point = getPoint(itemDegree);
			Path path = new Path();
			path.moveTo(point[0], point[1]);
			path.lineTo(cX, cY);
			canvas.drawTextOnPath(child.get(i).getShortName(), path, 20f, 8f, mPaint);
		}
	}

	private void drawNCIRCLE(Canvas canvas) {
		for (int i = 0; i < 12; i++) {
			double itemDegree = ((360 - (i * DEGREE + currentDegree)) % 360 + 360) % 360;
			if(itemDegree>90&&itemDegree<270){
				continue;
			}
			float[] point = getPoint(itemDegree);
			Path path = new Path();
			path.moveTo(point[0], point[1]);
			path.lineTo(cX, cY);
			canvas.drawTextOnPath(tempChild[i].getShortName(), path, 20f, 8f, mPaint);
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
			// preY moves along so each MOVE turns the wheel by its own step only.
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
	 * Snaps currentDegree to a multiple of 30. A remainder whose whole degrees are at most 16 is
	 * cut back toward zero, and 17 or more is filled up away from zero. Example: 47.5 splits into
	 * d = 1, c = 17 and last = 0.5, so 13 is added and 0.5 removed, giving 60; 40.3 gives c = 10
	 * and ends at 30.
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
	 * Picks the item that resize left at 0 degrees. For a short list currentDegree runs from 0 to
	 * -(n-1)*30, so -60 gives step -2 and item 2, which sits at 360 - (60 - 60).
	 */
	private void getSelectedIndex() {
		int i = (int) (currentDegree / 30) % child.size();
		ProductType.ProductSimple selected = null;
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
			// The window is re-centred on the chosen slot before that slot is read; resort leaves
			// the slot itself unchanged.
			resort(selectedIndex);
			selected = tempChild[selectedIndex];
		}
		if (onChangeListener != null) {
			onChangeListener.onChange(selected);
		}
	}

	/**
	 * Refills the 11 other slots from the full list around the selected item's index: the next
	 * five go after it and the six before it go behind, wrapping at both ends. With 20 items and
	 * index 18, the forward slots get items 19, 0, 1, 2, 3.
	 */
	private void resort(int selectedIndex) {
		ProductType.ProductSimple temp = tempChild[selectedIndex];
		int currentIndexP = temp.index;
		int currentIndexM = temp.index;
		for (int i = selectedIndex + 1; i < selectedIndex + 6; i++) {
			currentIndexP++;
			if (currentIndexP > child.size()) {
				currentIndexP -= child.size();
			}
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
	 * Turns a vertical finger move into the angle whose sine is the move over BR, rounded to two
	 * decimals. With BR 319, a 10 px move gives 1.80 degrees, and the value is negative when the
	 * finger goes up.
	 */
	private void digitalDegree(float preY, float y) {
		double deltaDegree = 0;
		if (preY > y) {
			deltaDegree = getTwo(-Math.toDegrees(Math.asin((preY - y) / BR)));
		} else {
			deltaDegree = getTwo(Math.toDegrees(Math.asin((y - preY) / BR)));
		}
		if (TYPE == HALFCIRCLE) {
			// A step that would leave the range 0..-canMoveDegree is dropped whole, not clamped.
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
