package cn.ixritia.mmi.hongta.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cn.ixritia.mmi.hongta.HongTaApp;

/**
 * 定时器管理
 * 
 * 
 */
public class TimerManager {
	/**
	 * Process-wide singleton bound to the first Context passed in.
	 */
	private static TimerManager timer;
	final AlarmManager am;
	private PendingIntent pi;
	private Context c;

	private TimerManager(Context c) {
		this.c = c;
		am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
	}

	public static TimerManager getInstance(Context c) {
		if (timer == null)
			timer = new TimerManager(c);
		return timer;
	}

	public static TimerManager getInstance() {
		return timer;
	}

	/**
	 * 设置重复发送消息广播的闹钟
	 */
	public void setMsgTimer() {
		Intent intent = new Intent();
		intent.setAction(HongTaService.ACTION_MESSAGE);
		pi = PendingIntent.getBroadcast(c, 0, intent, 0);
		// Start time 0 is already in the past, so the alarm fires at once, then every pollTime
		// minutes (HongTaApp.pollTimeIntervalMinute). RTC_WAKEUP wakes the device for each firing.
		am.setRepeating(AlarmManager.RTC_WAKEUP, 0L, HongTaApp.pollTimeIntervalMinute * 60 * 1000L, pi);
	}

	/**
	 * 关闭定时器
	 */
	public void cancelTimer() {
		// Throws if setMsgTimer was never called, because pi is still null.
		am.cancel(pi);
	}
}
