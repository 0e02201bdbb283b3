/*
 * Decodes image files at a reduced size and writes bitmaps out as PNG files.
 */
package cn.ixritia.mmi.hongta.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {

	/**
	 * Decodes the file subsampled by the largest power of two that keeps it at least w by h.
	 */
	public static Bitmap getSmallBitmap(String path, int w, int h) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This pass reads only the size into outWidth and outHeight; no pixels are decoded.
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// For a 1600x1200 file with w=400 and h=300, the sample goes 2, then 4, then stops, giving
		// 400x300. A w or h of zero or less keeps full size.
		while (w > 0 && h > 0 && options.outWidth / (sample * 2) >= w
				&& options.outHeight / (sample * 2) >= h) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	public static void saveBitmap(Bitmap bitmap, String path) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		try {
			// PNG is lossless, so the quality value has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
