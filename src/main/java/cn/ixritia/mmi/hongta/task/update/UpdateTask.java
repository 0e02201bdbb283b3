/*
 * Downloads a file from the URL given as the first execute() argument and then opens the Android
 * package installer on it. The dialog shown in onPreExecute sets a cancel flag, and the background
 * loop checks that flag after each read. Each chunk's byte count is published and summed in
 * onProgressUpdate. The body is written to a temp file and renamed to temp.apk only after the
 * stream ends. onPostExecute gets 0 on success, -1 on an I/O error and null on cancel, and
 * installs only on 0.
 */
package cn.ixritia.mmi.hongta.task.update;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

public class UpdateTask extends AsyncTask<String, Integer, Integer> {

	ProgressDialog progress;

	private Context main;
	/**
	 * Lets onProgressUpdate set the dialog maximum once, on the first chunk, when length has
	 * already been read.
	 */
	private boolean isSetMax = false;
	private boolean isCanceled = false;
	private File temp;
	private long length;
	/** Bytes downloaded so far. */
	private long done;

	public UpdateTask(Context main) {
		this.main = main;
	}

	@Override
	protected void onPreExecute() {
		progress = new ProgressDialog(main);
		progress.setTitle("downloading...");
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				isCanceled = true;
			}
		});

		progress.show();

		super.onPreExecute();
	}

	@SuppressLint("SdCardPath")
	@Override
	protected Integer doInBackground(String... params) {
		try {
			HttpPost request = new HttpPost(params[0]);

			DefaultHttpClient client = new DefaultHttpClient();
			client.getParams()
					.setParameter(
							CoreConnectionPNames.CONNECTION_TIMEOUT,
							30 * 1000);

			HttpResponse httpResponse = client.execute(request);
			HttpEntity content = httpResponse.getEntity();

			InputStream in = content.getContent();
			// Content length in bytes as reported by the response entity; it sets the progress
			// maximum.
			length = content.getContentLength();

			// 先写入临时文件，下载完成后再改名
			temp = new File("/mnt/sdcard/temp.temp");
			if (temp.exists()) {
				temp.delete();
				temp.createNewFile();
			}

			OutputStream out = new FileOutputStream(temp);
			byte[] buffer = new byte[1024];
			int count;

			try {
				while ((count = in.read(buffer)) != -1) {

					// Checked after each read, so a cancel takes effect within one more 1024-byte
					// chunk.
					if (isCanceled) {
						// 放弃更新需要清除临时文件
						if (temp.exists()) {
							temp.delete();
						}
						return null;
					}

					out.write(buffer, 0, count);
					// Publishes the size of this chunk, not a running total; onProgressUpdate adds
					// it into done.
					this.publishProgress(count);
				}

				out.flush();
			} finally {
				// closed however the download ends
				out.close();
				in.close();
			}

			// 写入文件完毕,修改文件名,准备安装
			File newFile = new File("/mnt/sdcard/temp.apk");
			// Renaming after the copy means temp.apk appears only once the stream has been fully
			// written.
			temp.renameTo(newFile);

		} catch (IOException e) {
			if (temp != null && temp.exists()) {
				temp.delete();
			}
			return -1;
		}
		return 0;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if (!isSetMax) {
			isSetMax = true;
			// The maximum is in KiB: for example, a length of 2,097,152 bytes gives 2048.
			progress.setMax((int) length / 1024);
		}
		done += values[0];
		progress.setProgress((int) (done / 1024));
	}

	@SuppressLint("SdCardPath")
	@Override
	protected void onPostExecute(Integer result) {
		if (progress != null) {
			progress.dismiss();
		}

		// A null result (cancelled) and a -1 result (I/O error) both fall through to the toast
		// branch.
		if (result != null && result == 0) {
			File newFile = new File("/mnt/sdcard/temp.apk");

			// 开始安装
			if (newFile != null && newFile.exists()) {
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(newFile),
						"application/vnd.android.package-archive");
				main.startActivity(intent);
			} else {
				Toast.makeText(main, "更新失败...", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(main, "更新失败...", Toast.LENGTH_SHORT).show();
		}

	}
}
