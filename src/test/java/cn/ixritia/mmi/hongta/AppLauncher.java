package cn.ixritia.mmi.hongta;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app from its manifest against the replacement server, as README's start command
 * does: the host runs until the app is quiet, then the activity in front is printed and its
 * window saved to target/hongta.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void start() throws IOException {
		Host host = new Host();
		System.out.println("HongTa against " + Host.baseUrl());
		host.launch();
		host.settle();
		Activity front = host.front();
		System.out.println("In front: " + front.getClass().getName());
		View window = front.getWindow().getDecorView();
		// Bitmap.createBitmap throws on zero width or height, so the window must have been laid
		// out by settle().
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		// FileOutputStream does not create directories, so target/ must already exist.
		FileOutputStream out = new FileOutputStream("target/hongta.png");
		try {
			// PNG is lossless, and the quality value is ignored for it.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		System.out.println("Window saved to target/hongta.png");
	}
}
