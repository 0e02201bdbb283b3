/*
 * Process-wide wrapper around the system NotificationManager that posts one summary notification
 * for a list of new messages; tapping it opens MessageCenter.
 */
package cn.ixritia.mmi.hongta.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cn.ixritia.mmi.hongta.MessageCenter;
import cn.ixritia.mmi.hongta.model.Message;

import com.app.ht.R;

import java.util.List;

/**
 * 通知管理
 * 
 * 
 */
public class NotifyManager {
	private Context context;
	private static NotifyManager nm;
	private NotificationManager mNotificationManager;

	private NotifyManager() {
	}

	private NotifyManager(Context context) {
		this.context = context;
		mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * The first context passed in creates the singleton; later calls ignore their argument.
	 */
	public static NotifyManager getInstance(Context context) {
		if (nm == null)
			nm = new NotifyManager(context);
		return nm;
	}

	/**
	 * Returns null until getInstance(Context) has run once.
	 */
	public static NotifyManager getInstance() {
		return nm;
	}

	public void showNotification(List<Message> msgs) {

		// A null or empty list posts nothing.
		if (msgs != null && msgs.size() > 0) {

			// Example: three messages give "有3新消息" as both the ticker and the title.
			String statusBarInfo = "有" + msgs.size() + "新消息";

			// 初始化通知
			Notification notification = initNotification(statusBarInfo);

			// 设置通知详细消息和点击事件请求
			Intent i = new Intent(context, MessageCenter.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this request, and
			// CLEAR_TOP reuses an open MessageCenter instead of stacking another one.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					i, PendingIntent.FLAG_CANCEL_CURRENT);
			// Notifications are posted with the fixed id 1, so each call replaces the one shown
			// before.
			notification.setLatestEventInfo(context, statusBarInfo, "点击查看",
					contentIntent);

			// 发出通知
			mNotificationManager.notify(1, notification);
		}
	}

	private Notification initNotification(String statusBarInfo) {
		// 设置通知的事件消息
		Notification notification = new Notification();
		// DEFAULT_ALL turns on the default sound, vibration and lights; FLAG_AUTO_CANCEL dismisses
		// the notification when it is tapped.
		notification.defaults = Notification.DEFAULT_ALL;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.icon = R.drawable.ic_launcher;
		notification.tickerText = statusBarInfo;
		return notification;
	}

}
