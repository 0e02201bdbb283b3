/*
 * Service that acts on the action of its start intent. When the network is online it starts an
 * image download or a login; on a timer request it registers a receiver and sets a repeating
 * alarm. The alarm broadcasts ACTION_MESSAGE, and the inner receiver answers by starting a
 * MessageTask with the shared database helper and the device MAC. onBind returns null, so the
 * service cannot be bound.
 */
package cn.ixritia.mmi.hongta.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import cn.ixritia.mmi.hongta.HongTaApp;
import cn.ixritia.mmi.hongta.db.HongtaOpenHelper;
import cn.ixritia.mmi.hongta.task.DownloadImageTask;
import cn.ixritia.mmi.hongta.task.LoginTask;
import cn.ixritia.mmi.hongta.task.MessageTask;
import cn.ixritia.mmi.hongta.util.AndroidUtil;
import cn.ixritia.mmi.hongta.util.Log;

public class HongTaService extends Service {

	/**
	 * Created and registered only on the first ACTION_SETTIMER.
	 */
	DReceiver dReceiver;

	private static final String TAG = "HongTaService";

	public static final String ACTION_DOWNLOAD_START_IMG = "cn.ixritia.mmi.hongta.service.ACTION_DOWNLOAD_START_IMG";

	public static final String ACTION_MESSAGE = "cn.ixritia.mmi.hongta.service.MESSAGE";

	public static final String ACTION_LOGIN = "cn.ixritia.mmi.hongta.service.ACTION_LOGIN";

	public static final String ACTION_SETTIMER = "cn.ixritia.mmi.hongta.service.SETTIMER";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system can pass a null intent when it restarts the service; in that case nothing is
		// dispatched.
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_DOWNLOAD_START_IMG.equals(action)) {
				if (AndroidUtil.NetworkUtil.isOnline(this)) {
					String start_img_url = intent
							.getStringExtra("start_img_url");
					String huodong_default_img_url = intent
							.getStringExtra("huodong_default_img_url");

					String start_img_guid = intent
							.getStringExtra("start_img_guid");
					String huodong_default_img_guid = intent
							.getStringExtra("huodong_default_img_guid");

					// Missing extras are passed to the task as null.
					new DownloadImageTask(start_img_url, start_img_guid,
							huodong_default_img_url, huodong_default_img_guid)
							.start();
				} else {
					Log.w(TAG, "Network not available.");
				}
			} else if (ACTION_LOGIN.equals(action)) {
				if (AndroidUtil.NetworkUtil.isOnline(this)) {
					String phone = intent.getStringExtra("phone");
					String pwd = intent.getStringExtra("pwd");

					login(phone, pwd);
				} else {
					Log.w(TAG, "Network not available.");
				}
			} else if (ACTION_SETTIMER.equals(action)) {
				// 定时器消息任务; the receiver is registered once, however often the timer is set
				if (dReceiver == null) {
					dReceiver = new DReceiver();
					registerReceiver(dReceiver, getFilter());
				}
				// Each ACTION_SETTIMER re-arms the alarm through the TimerManager singleton; the
				// alarm's ACTION_MESSAGE broadcast reaches dReceiver.
				TimerManager.getInstance(getApplicationContext()).setMsgTimer();
			}
		}

		// Returns the base Service's default restart mode.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Does nothing unless both the phone and pwd extras are present.
	 */
	private void login(String phone, String pwd) {
		if (phone != null && pwd != null) {
			LoginTask lt = new LoginTask(null);
			lt.execute(phone, pwd);
		}
	}

	/**
	 * Matches only ACTION_MESSAGE, the action that TimerManager's alarm sends.
	 */
	private IntentFilter getFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_MESSAGE);
		return filter;
	}

	/**
	 * 接收广播消息
	 * 
	 */
	class DReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				if (HongTaService.ACTION_MESSAGE
						.equals(intent.getAction())) {

					HongtaOpenHelper db = HongtaOpenHelper
							.getInstance(getApplicationContext());
					// The MAC is looked up once and cached in the static HongTaApp.MAC for later
					// broadcasts.
					if (HongTaApp.MAC == null) {
						HongTaApp.MAC = AndroidUtil.DeviceUtil
								.getMacAddress(HongTaService.this);
					}
					NotifyManager.getInstance(getApplicationContext());// 确保通知管理已初始化
					MessageTask mt = new MessageTask(db, HongTaApp.MAC);
					mt.start();
				}
			}
		}
	}
}
