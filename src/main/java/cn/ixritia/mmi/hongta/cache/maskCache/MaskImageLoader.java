/*
 * Turns a source image into a square, slanted tile. The image is stretched to a
 * screenHeight-by-screenHeight square and cut to a parallelogram. An asset picture is laid over
 * the top right, a string is written up the slanted edge, and that edge is outlined in one of four
 * colours. handleTargetBitmap scales the input and loads the asset picture; handleBitmap then
 * builds or reuses the mask, and getMaskBitmap composes the result. The asset picture and the mask
 * stay in fields across calls until recycleBitmap releases them, and the next call recreates them.
 */
package cn.ixritia.mmi.hongta.cache.maskCache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import cn.ixritia.mmi.hongta.HongTaApp;

import com.app.ht.R;

import java.io.IOException;

public class MaskImageLoader {
	
	public static int screenHeight = HongTaApp.screenHeight;
	/**
	 * Horizontal lean of the parallelogram's slanted sides; a screenHeight of 1000 gives 1000 /
	 * 2.593 = 385.6, truncated to 385, so w is 615 and startX is 515.
	 */
	public static int topx = (int) (screenHeight / 2.593);
	private static int w = screenHeight - topx;
	private static int marginLeft = -100;
	public static int startX = w + marginLeft;

	private Bitmap mask;
	private Bitmap sharder;
	private Context context;

	public MaskImageLoader(Context mContext) {
		context = mContext;
	}

	private Bitmap handleBitmap(Bitmap mbitmap, Bitmap sharder, String num,
			int ID) throws IOException {

		// The mask is cached and reused until recycleBitmap recycles it, so only the first call
		// pays for drawing it.
		mask = makeSrc();
		// ID % 4 cycles the outline through the four line colours.
		Bitmap result = getMaskBitmap(mbitmap, sharder, mask, num,
				context.getResources().getColor(colors[ID % 4]));

		return result;
	}

	private Bitmap makeSrc() {

		Bitmap bm = null;
		if (mask != null && !mask.isRecycled()) {
			bm = mask;
		} else {

			bm = Bitmap
					.createBitmap(screenHeight, screenHeight, Bitmap.Config.ARGB_4444);
			Canvas c = new Canvas(bm);
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

			// parallelogram mask covering the visible part of the image
			Path path = new Path();
			path.moveTo(topx, 0);
			path.lineTo(screenHeight, 0);
			path.lineTo(screenHeight - topx, screenHeight);
			path.lineTo(0, screenHeight);
			path.close();
			c.drawPath(path, p);
			c.clipPath(path);
		}
		return bm;
	}

	private Bitmap getSharder() {
		Bitmap sharder;
		if (this.sharder != null && !this.sharder.isRecycled()) {
			sharder = this.sharder;
		} else {
			try {
				this.sharder = BitmapFactory.decodeStream(context.getAssets()
						.open("sharder.png"));
				sharder = this.sharder;
			} catch (IOException e) {
				e.printStackTrace();
				sharder = null;
			}
		}
		return sharder;
	}

	private Bitmap getMaskBitmap(Bitmap bmp, Bitmap sharder, Bitmap mask,
			String num, int c) {

		Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas mCanvas = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// DST_IN keeps the already drawn image only where the mask is opaque, so everything
		// outside the parallelogram turns transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		mCanvas.drawBitmap(bmp, 0, 0, null);
		mCanvas.drawBitmap(mask, 0, 0, paint);
		paint.setXfermode(null);

		mCanvas.drawBitmap(sharder, screenHeight - sharder.getWidth(), 0, null);
		Paint textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(30);
		textPaint.setTextSkewX(-0.5f);
		int offset = 11;
		int x = screenHeight - topx;

		StringBuilder strBuff = new StringBuilder(num);
		strBuff.reverse();

		int count = num.length();
		num = strBuff.toString();
		// The reversed string is drawn from its last index down, so the first character of num
		// lands highest and rightmost; with screenHeight 1000 and num "12", "1" goes at (587, 910)
		// and "2" at (576, 940).
		for (int i = count; i > 0; i--) {
			mCanvas.drawText(num.substring(i-1, i), x - 50 + i * offset,
					screenHeight - (i + 1) * 30, textPaint);
		}

		textPaint.setColor(c);
		textPaint.setStrokeWidth(5);
		// Traces the right slanted side of the parallelogram, from the top-right corner down to
		// the bottom edge.
		mCanvas.drawLine(screenHeight, 0, screenHeight - topx, screenHeight,
				textPaint);

		return result;
	}

	private int[] colors = { R.color.line_0, R.color.line_1, R.color.line_2,
			R.color.line_3 };

	public Bitmap handleTargetBitmap(Bitmap oldbitmap, String activityName, int id)
			throws IOException {
		if (oldbitmap == null) {
			return null;
		} else {
			float oldh = oldbitmap.getHeight();
			float oldw = oldbitmap.getWidth();
			Matrix matrix = new Matrix();
			// Each axis is scaled to screenHeight separately, so a non-square input is stretched,
			// not cropped.
			float sh = screenHeight / oldh;
			float sw = screenHeight / oldw;
			matrix.postScale(sw, sh); // 长和宽放大缩小的比例
			Bitmap resizeBmp = Bitmap.createBitmap(oldbitmap, 0, 0,
					oldbitmap.getWidth(), oldbitmap.getHeight(), matrix, true);
			// createBitmap can return the input itself when no scaling is needed, so the input is
			// recycled only when a new copy exists.
			if (resizeBmp != oldbitmap) {
				oldbitmap.recycle();
			}
			sharder = getSharder();
			Bitmap result = handleBitmap(resizeBmp, sharder, activityName, id);
			return result;
		}
	}

	public void recycleBitmap() {
		if (sharder != null && !sharder.isRecycled()) {
			sharder.recycle();
			sharder = null;
		}
		if (mask != null && !mask.isRecycled()) {
			mask.recycle();
			mask = null;
		}
	}
}
