/*
 * The constructor starts the decode thread and the preview, then enters PREVIEW and asks for one
 * frame and a focus. Each frame goes to the decode thread, which sends success or failure back to
 * this handler. A failure asks for the next frame. A success sets SUCCESS and passes the result to
 * the activity; a restart_preview message starts the loop again. quitSynchronously stops the
 * preview, ends the decode thread and drops results still queued.
 */
package cn.ixritia.mmi.hongta.scan.act;

import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import cn.ixritia.mmi.hongta.scan.model.MyResult;

import com.app.ht.R;
import com.zenmerel.barcode.BarCode;

/**
 * Runs the scan loop on CaptureActivity's thread: asks the camera for a frame and a focus, has
 * the frame decoded on a thread of its own, and asks again until a code is read.
 */
public final class CaptureActivityHandler extends Handler {

	public enum State {
		PREVIEW, SUCCESS, DONE
	}

	/**
	 * PREVIEW while frames are being decoded, SUCCESS after a read, DONE once quit.
	 */
	public State mState;

	private final CaptureActivity activity;
	private final Camera camera;
	private final HandlerThread decodeThread = new HandlerThread("decode");
	private final Handler decodeHandler;

	CaptureActivityHandler(CaptureActivity activity, Camera camera) {
		this.activity = activity;
		this.camera = camera;
		decodeThread.start();
		// Decoding runs on its own looper, so it never blocks this handler's thread.
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message message) {
				if (message.what == R.id.decode) {
					decode((byte[]) message.obj, message.arg1, message.arg2);
				} else if (message.what == R.id.quit) {
					// Quitting the decode looper lets decodeThread end, which quitSynchronously
					// waits on.
					Looper.myLooper().quit();
				}
			}
		};
		// Starts as SUCCESS so that the guard in restartPreviewAndDecode passes on this first
		// call.
		mState = State.SUCCESS;
		camera.startPreview();
		restartPreviewAndDecode();
	}

	/** On the decode thread. */
	private void decode(byte[] data, int width, int height) {
		BarCode bc = new BarCode();
		bc.getResult(data, width, height, (byte) 0, 0);
		if (bc.success) {
			MyResult result = new MyResult();
			result.bc = bc;
			result.width = width;
			result.height = height;
			// Targets this handler, so the result is handled on its thread, not the decode thread.
			Message.obtain(this, R.id.decode_succeeded, result).sendToTarget();
		} else {
			Message.obtain(this, R.id.decode_failed).sendToTarget();
		}
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == R.id.auto_focus) {
			// Focus repeats only while in PREVIEW, so the loop stops after a read or a quit.
			if (mState == State.PREVIEW) {
				requestAutoFocus();
			}
		} else if (message.what == R.id.restart_preview) {
			restartPreviewAndDecode();
		} else if (message.what == R.id.decode_succeeded) {
			mState = State.SUCCESS;
			activity.handleDecode((MyResult) message.obj);
		} else if (message.what == R.id.decode_failed) {
			mState = State.PREVIEW;
			requestPreviewFrame();
		}
	}

	private void restartPreviewAndDecode() {
		// restart_preview has no effect while already in PREVIEW, so frames are not requested
		// twice.
		if (mState == State.SUCCESS) {
			mState = State.PREVIEW;
			requestPreviewFrame();
			requestAutoFocus();
			activity.drawViewfinder();
		}
	}

	private void requestPreviewFrame() {
		// A one-shot callback delivers a single frame, so every failed decode has to ask for the
		// next one.
		camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
			@Override
			public void onPreviewFrame(byte[] data, Camera camera) {
				Camera.Size size = camera.getParameters().getPreviewSize();
				// Width travels in arg1 and height in arg2, which decode reads back in that order.
				Message.obtain(decodeHandler, R.id.decode, size.width, size.height, data).sendToTarget();
			}
		});
	}

	private void requestAutoFocus() {
		camera.autoFocus(new Camera.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera camera) {
				// The next focus is scheduled 1500 ms later whether or not this one succeeded.
				sendEmptyMessageDelayed(R.id.auto_focus, 1500);
			}
		});
	}

	void quitSynchronously() {
		// DONE is set first so that any auto_focus message still queued does not focus again.
		mState = State.DONE;
		camera.stopPreview();
		Message.obtain(decodeHandler, R.id.quit).sendToTarget();
		try {
			decodeThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// These are removed after the join, when no further result can arrive, so handleDecode is
		// not reached after a pause.
		removeMessages(R.id.decode_succeeded);
		removeMessages(R.id.decode_failed);
	}
}
