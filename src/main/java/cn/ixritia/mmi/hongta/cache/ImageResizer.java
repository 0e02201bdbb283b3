package cn.ixritia.mmi.hongta.cache;

import android.graphics.Bitmap;

import cn.ixritia.mmi.hongta.util.BitmapUtil;

/**
 * A thin name over BitmapUtil.getSmallBitmap, which picks the sample size.
 */
public class ImageResizer {

	/** Decodes the file subsampled toward reqWidth by reqHeight. */
	public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight) {
		return BitmapUtil.getSmallBitmap(filename, reqWidth, reqHeight);
	}
}
