package cn.ixritia.mmi.hongta.scan.act;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.ixritia.mmi.hongta.scan.util.StreamToString;

import com.app.ht.R;

/**
 * This view is overlaid on top of the camera preview. It draws the pulsing
 * scanning image or the result bitmap, and a hint text at the bottom.
 * 
 */
public final class ViewfinderView extends View {

	/**
	 * Alpha steps for the pulsing scan image; onDraw advances one step per frame, so a full pulse
	 * takes eight draws.
	 */
	private static final int[] SCANNER_ALPHA = { 0, 64, 128, 192, 255, 192,
			128, 64 };

	private final Paint pFont = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CaptureActivity ca;

	int width = 0;
	int height = 0;

	/**
	 * The area in which the scanning image and the result bitmap are drawn.
	 */
	Rect frame = null;

	private final Paint mPaint;
	private final Paint picPaint;

	private Bitmap mResultBitmap;

	private int scannerAlpha;

	private Bitmap scanningBitmap;

	// This constructor is used when the class is built from an XML resource.
	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		picPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		scanningBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.qr_scanning);
		mPaint = new Paint();
		scannerAlpha = 0;
	}

	@Override
	public void onDraw(Canvas canvas) {

		// Uses the whole display size, not the view size, so the frame and hint text assume the
		// view fills the screen. Requires setActivity to have been called before the first draw.
		height = ca.getWindowManager().getDefaultDisplay().getHeight();
		width = ca.getWindowManager().getDefaultDisplay().getWidth();

		// The frame is computed once and kept; later display size changes do not move it.
		if (frame == null) {
			// The frame is three quarters of each dimension, centred. For a 480x800 display:
			// w=360, h=600, l=60, t=100.
			int w = width * 3 / 4;
			int h = height * 3 / 4;
			int l = (width - w) / 2;
			int t = (height - h) / 2;
			frame = new Rect(l, t, l + w, t + h);
		}
		// 开始画底图和picture
		if (mResultBitmap != null) {
			// Draw the opaque result bitmap over the scanning rectangle
			mPaint.setAlpha(255);
			// The result bitmap is drawn at the frame's top-left corner unscaled, so a larger
			// bitmap extends past the frame.
			canvas.drawBitmap(mResultBitmap, frame.left, frame.top, mPaint);
		} else {

			picPaint.setAlpha(SCANNER_ALPHA[scannerAlpha]);
			// Wraps the index back to 0 after 255 fades out to 64, giving a repeating fade.
			scannerAlpha = (scannerAlpha + 1) % SCANNER_ALPHA.length;

			int middle = frame.height() / 2 + frame.top;
			int middleH = frame.width() / 2 + frame.left;

			// Centres the scanning image on the frame's centre point.
			if (scanningBitmap != null) {
				int halfW = scanningBitmap.getWidth() / 2;
				int halfH = scanningBitmap.getHeight() / 2;
				canvas.drawBitmap(scanningBitmap, middleH - halfW, middle
						- halfH, picPaint);
			}
		}

		mPaint.setColor(Color.TRANSPARENT);

		// 画文字
		pFont.setARGB(255, 255, 255, 255);
		pFont.setTextSize(20);

		// Drawn 18 pixels above the bottom edge, horizontally centred using the summed glyph
		// widths.
		String str = "请将镜头对准二维码，使二维码清晰可见";
		canvas
				.drawText(str,
						(width - StreamToString.stringWidth(pFont, str)) / 2,
						height - 18, pFont);
	}

	/**
	 * 触摸时若已停止扫描则重新开始预览，否则重绘
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		float x = event.getX();
		// Touches at or beyond the display width are ignored.
		if (x < width) {
			if (!ca.isScanning) {
				ca.isScanning = true;
				// Marks scanning as restarted and posts restart_preview to the capture handler;
				// otherwise a touch only forces a redraw.
				ca.mHandler.mState = CaptureActivityHandler.State.SUCCESS;
				Message message = Message.obtain(ca.mHandler,
						R.id.restart_preview);
				message.sendToTarget();
			} else {
				invalidate();
			}
		}

		return super.onTouchEvent(event);
	}

	public void setActivity(CaptureActivity ca) {
		this.ca = ca;
	}

	public void drawViewfinder() {
		mResultBitmap = null;
		invalidate();
	}

	/**
	 * Draw a bitmap instead of the live scanning display.
	 * 
	 * @param barcode
	 *            An image of the decoded barcode.
	 */
	public void drawResultBitmap(Bitmap barcode) {
		// A non-null bitmap freezes the display on the result until drawViewfinder clears it.
		mResultBitmap = barcode;
		invalidate();
	}

}
