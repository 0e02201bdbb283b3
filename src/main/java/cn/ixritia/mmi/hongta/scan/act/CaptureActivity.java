package cn.ixritia.mmi.hongta.scan.act;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.ixritia.mmi.hongta.identify.IdentifyActivity;
import cn.ixritia.mmi.hongta.scan.model.MyResult;
import cn.ixritia.mmi.hongta.util.AndroidUtil.ToastUtil;
import cn.ixritia.mmi.hongta.util.Log;

import com.app.ht.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * The scanner: the camera's preview under a ViewfinderView, its frames decoded through BarCode
 * until a code is read; the code is then checked by IdentifyActivity. A tap on the viewfinder
 * scans again.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback {

	private static final String TAG = "CaptureActivity";

	/**
	 * Null while paused, or when the camera could not be opened.
	 */
	public CaptureActivityHandler mHandler;
	/** False from a decoded code until the viewfinder is tapped. */
	public boolean isScanning = true;

	private ViewfinderView viewfinderView;
	private Camera camera;
	private boolean hasSurface = false;
	private MediaPlayer beep;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		viewfinderView.setActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		// If the surface outlived the pause the camera opens now; otherwise it waits for
		// surfaceCreated, since setPreviewDisplay needs a surface.
		if (hasSurface) {
			initCamera(holder);
		} else {
			holder.addCallback(this);
		}
		// Created anew on each resume because onPause releases it. A null player is skipped when
		// beeping.
		beep = MediaPlayer.create(this, R.raw.beep);
	}

	@Override
	protected void onPause() {
		// The handler stops the preview and joins the decode thread before the camera is released,
		// so no callback reaches a released camera.
		if (mHandler != null) {
			mHandler.quitSynchronously();
			mHandler = null;
		}
		if (camera != null) {
			camera.release();
			camera = null;
		}
		if (beep != null) {
			beep.release();
			beep = null;
		}
		super.onPause();
	}

	private void initCamera(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			Log.w(TAG, e.getMessage());
		} catch (RuntimeException e) {
			// No camera, or another app holds it.
			Log.w(TAG, e.getMessage());
		}
		// Any failure above leaves camera null, and the scanner closes.
		if (camera == null) {
			ToastUtil.show(this, "无法打开相机");
			finish();
			return;
		}
		mHandler = new CaptureActivityHandler(this, camera);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Opens the camera only once for each surface.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The next onResume then waits for a new surface.
		hasSurface = false;
	}

	void drawViewfinder() {
		viewfinderView.drawViewfinder();
	}

	/** A code was read: beep, and have it checked; a code that is not a QR code isn't the brand's. */
	void handleDecode(MyResult result) {
		isScanning = false;
		if (beep != null) {
			beep.start();
		}
		String code;
		try {
			// Only the first resultLength bytes are the code. UTF-8 is always supported, so the
			// catch never runs.
			code = new String(result.bc.result, 0, result.bc.resultLength, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		Intent intent = new Intent(this, IdentifyActivity.class);
		intent.putExtra("code", code);
		intent.putExtra("version", String.valueOf(result.bc.version));
		// Any version above 0 counts as the brand's code.
		intent.putExtra("is_hongta", result.bc.version > 0);
		startActivity(intent);
	}
}
