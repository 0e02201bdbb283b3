/*
 * doInBackground GETs the check url and parses the body; any I/O or JSON failure yields null, and
 * the update then ends silently. On the main thread, onPostExecute goes on only when status is 200
 * and the server's versionCode is above the installed one. It then offers the named version, and a
 * confirm starts UpdateTask with apkUrl.
 */
package cn.ixritia.mmi.hongta.task.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import cn.ixritia.mmi.hongta.util.Log;
import cn.ixritia.mmi.hongta.util.httputil.HongtaAsyncHttpClient;
import cn.ixritia.mmi.hongta.util.httputil.HttpProxy;

import com.app.ht.R;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for the newest version; when it is newer than the one installed, offers it and
 * has UpdateTask download it.
 */
public class CheckUpdateTask extends AsyncTask<Void, Void, JSONObject> {

	private static final String TAG = "CheckUpdateTask";

	private final Context context;

	public CheckUpdateTask(Context context) {
		this.context = context;
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		try {
			return new JSONObject(new HttpProxy().urlConnectionReturnContent(HongtaAsyncHttpClient
					.getAbsoluteUrl("/hongta/checkUpdate")));
		} catch (IOException e) {
			Log.w(TAG, e.getMessage());
		} catch (JSONException e) {
			Log.w(TAG, e.getMessage());
		}
		return null;
	}

	@Override
	protected void onPostExecute(JSONObject json) {
		if (json == null) {
			return;
		}
		try {
			// Any status other than 200 ends the check without a dialog.
			if (json.getInt("status") != 200) {
				return;
			}
			int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			// With 12 installed, a server value of 12 shows nothing and 13 shows the dialog.
			if (json.getInt("versionCode") <= installed) {
				return;
			}
			// Read before the dialog is built, so a missing apkUrl or versionName throws
			// JSONException and no dialog appears.
			final String apkUrl = json.getString("apkUrl");
			new AlertDialog.Builder(context).setTitle(R.string.tip)
					.setMessage(context.getString(R.string.update_dialog_content, json.getString("versionName")))
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							new UpdateTask(context).execute(apkUrl);
						}
					}).setNegativeButton(R.string.cancel, null).show();
		} catch (JSONException e) {
			Log.w(TAG, e.getMessage());
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, e.getMessage());
		}
	}
}
