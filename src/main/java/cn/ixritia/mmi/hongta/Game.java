/*
 * Hosts a Cocos2d-x native game and feeds it the device orientation. Accelerometer and
 * magnetic-field readings go into grav and mag, and the legacy orientation sensor updates yaw.
 * Each new accelerometer or magnetic reading recomputes heading and roll and passes them to the
 * renderer. Native code reports outcomes through the handler registered with JNIHelper, which
 * either uploads a result for sModel on a background thread or closes the activity. Sensors are
 * registered on resume, and the activity finishes itself on pause.
 */
package cn.ixritia.mmi.hongta;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.ixritia.mmi.hongta.model.SpriteModel;
import cn.ixritia.mmi.hongta.util.httputil.HongtaAsyncHttpClient;
import cn.ixritia.mmi.hongta.util.httputil.HttpProxy;

import org.cocos2dx.hellocpp.JNIHelper;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxRenderer;

@SuppressLint("HandlerLeak")
public class Game extends Cocos2dxActivity implements SensorEventListener {

	private SensorManager mySensorManager;
	private Sensor sensorGrav;
	private Sensor sensorMag;

	private float[] grav = new float[3];
	private float[] mag = new float[3];

	/**
	 * Legacy sensor callback. It keeps only values[0], the heading, for calculateOrientation to
	 * use.
	 */
	private final SensorListener mListener = new SensorListener() {
		public void onSensorChanged(int sensor, float[] values) {
			yaw = values[0];
		}

		public void onAccuracyChanged(int sensor, int accuracy) {
		}
	};

	/**
	 * Possible values of the "type" int in messages from native code.
	 */
	protected static final int UPLOAD_ASSETCODE = -1;
	protected static final int UPLOAD_LOSE = 0;
	protected static final int UPLOAD_WIN = 1;
	private float yaw;
	/** The sprite to catch, put as the "sprite" extra by LoadSpriteTask. */
	private SpriteModel sModel;

	static {
		System.loadLibrary("hellocpp");
	}

	private float[] Rot = new float[9];
	/**
	 * Asset-code messages upload result 0 and wins upload result 1; both leave the activity open.
	 * A loss finishes it without uploading anything.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int type = msg.getData().getInt("type");
			switch (type) {
			case UPLOAD_ASSETCODE:
				uploadScore(0);
				break;
			case UPLOAD_LOSE:
				exit();
				break;
			case UPLOAD_WIN:
				uploadScore(1);
				break;
			}
		}

	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// uploadScore reads sModel.elvesId, so this extra must be present.
		sModel = getIntent().getParcelableExtra("sprite");
		JNIHelper.setHandler(handler);
		
	};

	@Override
	public void onSensorChanged(SensorEvent evt) {
		if (evt.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			grav = evt.values;
		} else if (evt.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			mag = evt.values;
		}
		// Runs for either sensor, so each matrix pairs the new reading with the latest stored
		// value from the other sensor.
		calculateOrientation();
	}

	@Override
	protected void onResume() {
		mySensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		sensorGrav = mySensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorMag = mySensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		mySensorManager.registerListener(this, sensorGrav, SensorManager.SENSOR_DELAY_GAME);
		mySensorManager.registerListener(this, sensorMag, SensorManager.SENSOR_DELAY_GAME);
		mySensorManager.registerListener(mListener, SensorManager.SENSOR_ORIENTATION, SensorManager.SENSOR_DELAY_GAME);
		super.onResume();
	}

	@Override
	protected void onStop() {
		mySensorManager.unregisterListener(this);
		mySensorManager.unregisterListener(mListener);
		super.onStop();
	}

	@Override
	protected void onPause() {
		mySensorManager.unregisterListener(this);
		mySensorManager.unregisterListener(mListener);
		super.onPause();
		// Leaving the foreground ends the game instead of pausing it.
		finish();
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * The computed rotation is used only for roll (values[2]). Heading comes from the legacy
	 * orientation sensor in yaw, shifted by 90 degrees and wrapped into 0 to 360. A yaw of 30
	 * gives 300, and a yaw of exactly 90 gives 360, not 0.
	 */
	private void calculateOrientation() {
		float[] values = new float[3];
		float[] R = new float[9];
		SensorManager.getRotationMatrix(R, null, grav, mag);
		// The axes are remapped so the angles describe a device held upright rather than lying
		// flat.
		SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_MINUS_Z, Rot);
		SensorManager.getOrientation(Rot, values);

		values[0] = (float) Math.toDegrees(values[0]);
		values[1] = (float) Math.toDegrees(values[1]);
		values[2] = (float) Math.toDegrees(values[2]);

		float temp = yaw - 90f;
		if (temp <= 0) {
			temp = temp + 360;
		}

		Cocos2dxRenderer.setSencerLocation(temp, values[2]);
	}

	private void uploadScore(final int result) {
		new Thread() {
			public void run() {
				// The query carries the user id, the sprite id and a result of 0 or 1. The
				// response body is ignored, and a failure is only logged.
				String initUrl = "/user/getWizard?userId=" + HongTaApp.userId + "&wizardId=" + sModel.elvesId
						+ "&result=" + result;
				initUrl = HongtaAsyncHttpClient.getAbsoluteUrl(initUrl);
				HttpProxy proxy = new HttpProxy();
				try {
					proxy.httpPostContent(initUrl);
					Log.d("Game", "精灵入库成功");
				} catch (Exception e) {
					Log.d("Game", "精灵入库失败");
				}
			};
		}.start();
	}

	private void exit() {
		finish();
	}

}
