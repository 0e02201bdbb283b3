/*
 * Builds an ACTION_SEND intent that carries text and, when one can be found, an image, then opens
 * it through a chooser titled with the share string so the result returns to the caller under its
 * request code. The overloads differ only in where the image comes from: a cached file named by a
 * URL, a given file, or none.
 */
package cn.ixritia.mmi.hongta.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.app.ht.R;

import java.io.File;

public class ShareUtil {
	public static void share(Activity context, String content, String imageUrl, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		if (StringUtil.notNullAndEmpty(imageUrl)) {
			// The cache key is whatever follows the last '=': for "a?id=42" it is "42", read as
			// "42.sec"; with no '=' the whole URL is the key.
			String name = imageUrl.substring(imageUrl.lastIndexOf("=") + 1);
			String path = FileManager.getInstance().getCacheRootpathByName(name + ".sec");
			File f = new File(path);
			File share = new File("/mnt/sdcard/share.jpg");
			if (share.exists()) {
				share.delete();
			}
			// The image type and stream are set only when the image is there to attach, so
			// text-only shares go out with no MIME type.
			if (f.renameTo(share)) {
				intent.setType("image/*");
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(share));
			}
		}
		intent.putExtra(Intent.EXTRA_TEXT, content);
		context.startActivityForResult(Intent.createChooser(intent, context.getString(R.string.share)), requestCode);
	}

	public static void share(Activity context, String content, File imageFile, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		if (imageFile != null && imageFile.exists() && imageFile.isFile()) {
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
		}
		intent.putExtra(Intent.EXTRA_TEXT, content);
		context.startActivityForResult(Intent.createChooser(intent, context.getString(R.string.share)), requestCode);
	}

	public static void shareText(Activity context, String content, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, content);
		context.startActivityForResult(Intent.createChooser(intent, context.getString(R.string.share)), requestCode);
	}
}
