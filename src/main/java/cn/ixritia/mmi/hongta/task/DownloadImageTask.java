/*
 * Runs on its own thread to fetch up to two images, a start image and an activity default image,
 * and records each one's guid and local path in preferences. An image whose URL is null or empty
 * is skipped. One already cached is not fetched again; its stored path is simply refreshed.
 */
package cn.ixritia.mmi.hongta.task;

import cn.ixritia.mmi.hongta.pref.PreferencesManager;
import cn.ixritia.mmi.hongta.util.FileManager;
import cn.ixritia.mmi.hongta.util.Log;
import cn.ixritia.mmi.hongta.util.StringUtil;
import cn.ixritia.mmi.hongta.util.httputil.HttpProxy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.ClientProtocolException;

/**
 * 异步任务下载 引导页 活动开始结束默认图片
 * 
 */
public class DownloadImageTask extends Thread {

	private static final String TAG = "DownloadImageTask";
	private String startImgUrl;
	private String startImgGuid;
	private String huodongDefaultImgUrl;
	private String huodongDefaultImgGuid;

	public DownloadImageTask(String startImgUrl, String startImgGuid,
			String huodongDefaultImgUrl, String huodongDefaultImgGuid) {
		this.startImgUrl = startImgUrl;
		this.startImgGuid = startImgGuid;
		this.huodongDefaultImgUrl = huodongDefaultImgUrl;
		this.huodongDefaultImgGuid = huodongDefaultImgGuid;
	}

	@Override
	public void run() {
		if (StringUtil.notNullAndEmpty(startImgUrl)) {
			downloadName(startImgUrl, startImgGuid, 0);
		}
		if (StringUtil.notNullAndEmpty(huodongDefaultImgUrl)) {
			downloadName(huodongDefaultImgUrl, huodongDefaultImgGuid, 1);
		}
	}

	private void downloadName(String url, String guid, int type) {
		String name = new File(url.substring(url.lastIndexOf("=") + 1)).getName();
		boolean isExist = FileManager.getInstance().checkImageExist(name + ".sec");
		if (!isExist) {
			// The body is written under a .temp name and renamed to .sec only after the stream is
			// saved, since the existence check above looks for the .sec name.
			File f = FileManager.getInstance().createImageTempFile(name + ".temp");
			if (f != null) {
				HttpProxy proxy = new HttpProxy();
				try {
					InputStream input = proxy.httpPostToInput(url);
					proxy.saveInputStream(input, f);
					File newName = FileManager.getInstance().createImageTempFile(name + ".sec");
					f.renameTo(newName);
					// Type 0 or 1 selects which preference pair is written. If the request or save
					// throws, nothing is recorded.
					if (type == 0) {
						PreferencesManager.getInstance().saveStartImageGUID(guid);
						PreferencesManager.getInstance().saveStartImageFilePath(newName.getAbsolutePath());
					}
					else if (type == 1) {
						PreferencesManager.getInstance().saveHuodongDefaultImageGUID(guid);
						PreferencesManager.getInstance().saveHuodongDefaultImageFilePath(newName.getAbsolutePath());
					}
				}
				catch (ClientProtocolException e) {
					Log.w(TAG, e.getMessage());
				}
				catch (IOException e) {
					Log.w(TAG, e.getMessage());
				}
			}
		}
		else {
			if (type == 0) {
				PreferencesManager.getInstance().saveStartImageGUID(guid);
				PreferencesManager.getInstance().saveStartImageFilePath(
						FileManager.getInstance().getCacheRootpathByName(name + ".sec"));
			}
			else if (type == 1) {
				PreferencesManager.getInstance().saveHuodongDefaultImageGUID(guid);
				PreferencesManager.getInstance().saveHuodongDefaultImageFilePath(
						FileManager.getInstance().getCacheRootpathByName(name + ".sec"));
			}
		}
	}
}
