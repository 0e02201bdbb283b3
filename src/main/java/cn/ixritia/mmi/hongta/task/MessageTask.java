/*
 * Polls the server for new messages, activities, news and prize-exchange notices, stores each in
 * the database, then shows them together as notifications. The last activity, news and exchange
 * ids kept in preferences are sent with the request. They are advanced as items arrive, so the
 * next poll sends the newer ids.
 */
package cn.ixritia.mmi.hongta.task;

import android.util.Log;

import cn.ixritia.mmi.hongta.HongTaApp;
import cn.ixritia.mmi.hongta.db.HongtaOpenHelper;
import cn.ixritia.mmi.hongta.model.Message;
import cn.ixritia.mmi.hongta.pref.PreferencesManager;
import cn.ixritia.mmi.hongta.service.NotifyManager;
import cn.ixritia.mmi.hongta.util.httputil.HongtaAsyncHttpClient;
import cn.ixritia.mmi.hongta.util.httputil.HttpProxy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*** 
 * 获取最新的活动，消息，通知和兑奖请求， 并打印通知
 * 
 */
public class MessageTask extends Thread {

	final String Tag = MessageTask.class.getSimpleName();

	private HongtaOpenHelper db;
	String mac;

	public MessageTask(HongtaOpenHelper db, String mac) {
		this.db = db;
		this.mac = mac;
	}

	public void run() {
		int activityID = PreferencesManager.getInstance().getLastActivityID();
		int newsID = PreferencesManager.getInstance().getLastNewsID();
		int duijiangID = PreferencesManager.getInstance().getLastDuiJiangID();
		JSONObject json = null;
		try {
			String result = new HttpProxy().httpPostContent(HongtaAsyncHttpClient.getAbsoluteUrl("/hongta/poll?mac="
					+ mac + "&userId=" + HongTaApp.userId + "&activityId=" + activityID + "&newsId=" + newsID
					+ "&convertPrizeId=" + duijiangID));
			json = new JSONObject(result);
			int status = json.getInt("status");
			// A non-200 status ends the run with nothing stored or shown.
			if (status != 200) {
				return;
			}
		}
		catch (Exception e) {
			// If the body parsed but reading status failed, json is already set, so the arrays
			// below are still processed.
			Log.d(Tag, "http request error.");
		}
		if (json != null) {
			List<Message> data = new ArrayList<Message>();
			// 获取消息通知 MSG
			try {
				// Plain messages are stored but advance no saved id.
				JSONArray msgs = json.getJSONArray("msgs");
				for (int i = 0; i < msgs.length(); i++) {
					Message msg = new Message(Message.MSG, msgs.getJSONObject(i));
					db.insertMSG(msg);
					data.add(msg);
				}
			}
			catch (JSONException e) {
				Log.d(Tag, "handler MSG  error.");
			}
			// 获取最新活动通知ACTIVE
			// lastActivityId 最后一次活动ID。
			try {
				JSONArray activity_array = json.getJSONArray("activitys");
				int length = activity_array.length();
				for (int i = 0; i < length; i++) {
					JSONObject activity = activity_array.getJSONObject(i);
					Message msg = new Message(Message.ACTIVE, activity);
					db.insertMSG(msg);
					// The id is saved per item, so the value kept is that of the last element in
					// the array, in the order the server sent them.
					PreferencesManager.getInstance().saveLastActivityID(msg.id);
					data.add(msg);
				}
			}
			catch (JSONException e) {
				Log.d(Tag, "handler ACTIVE  error.");
			}
			// 获取最新新闻通知 NEWS
			// lastNewsId 最后一次新闻Id。
			try {
				JSONArray news_array = json.getJSONArray("news");
				for (int i = 0; i < news_array.length(); i++) {
					JSONObject news = news_array.getJSONObject(i);
					Message msg = new Message(Message.NEWS, news);
					db.insertMSG(msg);
					PreferencesManager.getInstance().saveLastNewsID(msg.id);
					data.add(msg);
				}
			}
			catch (JSONException e) {
				Log.d(Tag, "handler NEWS  error.");
			}
			// 获取兑奖通知 EXCHANGE
			// 兑奖请求 convertPrizeId 最后一次兑奖申请ID
			try {
				JSONArray convertPrize_array = json.getJSONArray("convertPrizes");
				for (int i = 0; i < convertPrize_array.length(); i++) {
					Message msg = new Message(Message.EXCHANGE, convertPrize_array.getJSONObject(i));
					PreferencesManager.getInstance().saveLastDuiJiangID(msg.id);
					db.insertMSG(msg);
					data.add(msg);
				}
			}
			catch (JSONException e) {
				Log.d(Tag, "handler EXCHANGE  error.");
			}
			// 打印通知
			NotifyManager.getInstance().showNotification(data);
			super.run();
		}
	}
}
