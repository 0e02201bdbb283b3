/*
 * Checks that the device has the sensors the game needs, asks the server for a sprite, downloads
 * its image and then opens the Game activity with it. doInBackground leaves its outcome in the
 * devicesSupport and enoughPoints fields. onPostExecute reads them in order: a missing sensor wins
 * over everything, then a points shortage, then a null result as a generic failure. The progress
 * dialog is shown first and dismissed at the end.
 */
package cn.ixritia.mmi.hongta.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.widget.Toast;

import cn.ixritia.mmi.hongta.Game;
import cn.ixritia.mmi.hongta.HongTaApp;
import cn.ixritia.mmi.hongta.model.SpriteModel;
import cn.ixritia.mmi.hongta.util.FileManager;
import cn.ixritia.mmi.hongta.util.httputil.HongtaAsyncHttpClient;
import cn.ixritia.mmi.hongta.util.httputil.HttpProxy;

import com.google.gson.Gson;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;

public class LoadSpriteTask extends AsyncTask<String, String, SpriteModel> {

	Activity context;

	boolean needFinish;

	private ProgressDialog progress;

	/**
	 * 0 means all sensors are present. 1, 2 and 3 record a missing accelerometer, magnetic field
	 * or orientation sensor, whichever is found missing first.
	 */
	private int devicesSupport = 0;

	/**
	 * Cleared only when the server answers status 203.
	 */
	private boolean enoughPoints = true;

	public LoadSpriteTask(Activity context, boolean needFinish) {
		this.context = context;
		this.needFinish = needFinish;
		this.progress = new ProgressDialog(context);
	}

	@Override
	protected void onPreExecute() {
		progress.setMessage("正在获取精灵");
		progress.show();
		progress.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

				// back closes the dialog as it cancels; other keys leave the loading alone
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
					// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so no
					// result is shown.
					LoadSpriteTask.this.cancel(true);
				}
				return false;
			}
		});
		super.onPreExecute();
	}

	@Override
	protected SpriteModel doInBackground(String... params) {
		SensorManager mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
			devicesSupport = 1;
			return null;
		}
		if (mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null) {
			devicesSupport = 2;
			return null;
		}
		if (mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION) == null) {
			devicesSupport = 3;
			return null;
		}
		// params[0] is sent as the channel, so the caller must pass at least one argument.
		String initUrl = HongtaAsyncHttpClient.getAbsoluteUrl("/user/loadWizard?userId=" + HongTaApp.userId
				+ "&chanel=" + params[0]);
		try {
			String result = new HttpProxy().httpPostContent(initUrl);
			JSONObject json = new JSONObject(result);
			int status = json.getInt("status");
			switch (status) {
				case 200:
					JSONObject spriteModel = json.getJSONObject("wizard");
					Gson gson = new Gson();
					String str = spriteModel.toString();
					SpriteModel model = gson.fromJson(str, SpriteModel.class);
					// The image is fetched before the model is returned, so the Game activity gets
					// a local path when the download works.
					download(model);
					return model;
				case 203:
					enoughPoints = false;
					return null;
				default:
					break;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Any other status, or an exception, yields null with enoughPoints still true, which
		// onPostExecute reports as a failure to get the sprite.
		return null;
	}

	private void download(SpriteModel spriteModel) {
		String name = new File(spriteModel.img.substring(spriteModel.img.lastIndexOf("=") + 1)).getName();
		File f = FileManager.getInstance().createSpriteImageTempFile(name + ".temp");
		if (f != null) {
			HttpProxy proxy = new HttpProxy();
			try {
				InputStream input = proxy.httpPostToInput(spriteModel.img);
				proxy.saveInputStream(input, f);
				File newName = FileManager.getInstance().createImageTempFile(name + ".sec");
				f.renameTo(newName);
				// img is overwritten only after a successful save. If the download throws, img
				// keeps the remote URL and the model is still returned.
				spriteModel.img = newName.getAbsolutePath();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(SpriteModel result) {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
		if (devicesSupport > 0) {
			switch (devicesSupport) {
				case 1:
					Toast.makeText(context, "您手机不支持加速传感器,无法正常运行游戏", Toast.LENGTH_SHORT).show();
					break;
				case 2:
					Toast.makeText(context, "您手机不支持磁场传感器,无法正常运行游戏", Toast.LENGTH_SHORT).show();
					break;
				case 3:
					Toast.makeText(context, "您手机不支持方向传感器,无法正常运行游戏", Toast.LENGTH_SHORT).show();
					break;

			}
		}
		else {
			if (result == null) {
				if (!enoughPoints) {
					new AlertDialog.Builder(progress.getContext()).setTitle("提示").setMessage("积分不足，请继续加油！")
							.setPositiveButton("确定", null).create().show();
				}
				else {
					Toast.makeText(progress.getContext(), "获取精灵失败", Toast.LENGTH_SHORT).show();
				}
			}
			else {
				Intent intent = new Intent(progress.getContext(), Game.class);
				intent.putExtra("sprite", result);
				context.startActivity(intent);
				// needFinish closes the launching activity once Game has been started.
				if (needFinish) {
					context.finish();
				}
			}
		}
	}
}
