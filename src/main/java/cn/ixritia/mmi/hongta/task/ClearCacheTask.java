/*
 * Clears the app's stored state on a background thread while a progress dialog blocks the screen.
 * Preferences and all database data are wiped, then the cache is trimmed and a temporary directory
 * is deleted. A toast reports completion on the UI thread.
 */
package cn.ixritia.mmi.hongta.task;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;

import cn.ixritia.mmi.hongta.PersonalInfo;
import cn.ixritia.mmi.hongta.db.HongtaOpenHelper;
import cn.ixritia.mmi.hongta.pref.PreferencesManager;
import cn.ixritia.mmi.hongta.util.AndroidUtil;
import cn.ixritia.mmi.hongta.util.Log;

import java.io.File;

public class ClearCacheTask extends AsyncTask<String, String, String> {

	private PersonalInfo personal;

	private ProgressDialog progress;

	public ClearCacheTask(PersonalInfo personal) {
		this.personal = personal;
	}

	@Override
	protected void onPreExecute() {
		progress = new ProgressDialog(personal);
		progress.setMessage("正在清除缓存...");
		// Returning true consumes every key, including back, so the dialog stays up until
		// onPostExecute dismisses it.
		progress.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				return true;
			}
		});
		progress.show();
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... params) {
		PreferencesManager.getInstance(personal).clearAll();
		HongtaOpenHelper helper = HongtaOpenHelper.getInstance(personal);
		helper.deleteAllData();
		// Only the file steps are guarded. A failure here is logged, and the toast in
		// onPostExecute still appears.
		try {
			AndroidUtil.CacheUtil.trimCache(personal);
			AndroidUtil.CacheUtil.deleteDir(new File("/mnt/sdcard/data/data/Tmp"));
		} catch (Exception e) {
			Log.i("PersonalInfo", e.getLocalizedMessage());
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
		AndroidUtil.ToastUtil.show(personal, "缓存已清空");
		super.onPostExecute(result);
	}
}
