/*
 * Combines a masked image, a star, a diagonal run of characters and a diagonal line into a new
 * bitmap. The static offsets are computed once, at class load, from HongTaApp.screenHeight, so
 * that value must be set before first use. For example, a height of 1080 gives topx 416, w 664 and
 * startX 564.
 */
package cn.ixritia.mmi.hongta.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import cn.ixritia.mmi.hongta.HongTaApp;

public class MaskBitmapUtil {
	private static final int screenHeight = HongTaApp.screenHeight;
	public static int topx = (int) (screenHeight / 2.593);
	private static int w = screenHeight - topx;
	private static int marginLeft = -100;
	public static int startX = w + marginLeft;

	public static Bitmap getMaskBitmap(Bitmap loadingBitmap,
			Bitmap rightBitmap, Bitmap starBitmap, String beginTime, int strokeColor) {
		// drawn onto a bitmap of the mask's size, which is what is returned
		Bitmap result = Bitmap.createBitmap(rightBitmap.getWidth(), rightBitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas mCanvas = new Canvas(result);

		Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		whitePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		mCanvas.drawBitmap(loadingBitmap, 0, 0, null);
		// DST_IN keeps loadingBitmap's pixels only where rightBitmap is opaque, scaled by its
		// alpha.
		mCanvas.drawBitmap(rightBitmap, 0, 0, whitePaint);
		whitePaint.setXfermode(null);
		mCanvas.drawBitmap(starBitmap, screenHeight - starBitmap.getWidth(),0,null);
		Paint p = new Paint();
		p.setColor(Color.WHITE);
		p.setTextSize(30);
		p.setTextSkewX(-0.5f);
		int space = 11;
		
		StringBuilder sb = new StringBuilder(beginTime);
		sb.reverse();// 把字符串转换为字符串序列并调用 reverse() 方法
		int len = beginTime.length();
		String reverseTime = sb.toString();
		// Because the string is reversed, beginTime's first character is drawn at i = len,
		// furthest right and highest. Each later character sits 11 px further left and 30 px
		// lower.
		for (int i = len; i > 0; i--) {
			mCanvas.drawText(reverseTime.substring(i - 1, i), screenHeight
					- topx - 50 + i * space, screenHeight - (i+1) * 30, p);
		}
		p.setColor(strokeColor);
		 p.setStrokeWidth(5);
		mCanvas.drawLine(screenHeight, 0, screenHeight - topx, screenHeight, p);
		return result;

	}
}
