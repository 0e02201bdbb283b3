/*
 * Builds a message entry from one of four JSON shapes and moves it to and from a database row. The
 * public constructor picks the JSON keys by the type code (MSG, ACTIVE, NEWS or EXCHANGE).
 * getContentValue writes all nine columns whatever the type, and cursorToModel rebuilds an entry
 * through the private constructor without any JSON.
 */
package cn.ixritia.mmi.hongta.model;

import android.content.ContentValues;
import android.database.Cursor;

import cn.ixritia.mmi.hongta.util.TimeUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Message {
	public static final int MSG = 0;
	public static final int ACTIVE = 1;
	public static final int NEWS = 2;
	public static final int EXCHANGE = 3;

	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_TIME = "time";
	public static final String COLUMN_ACTIVITE = "activityType";
	public static final String COLUMN_MSG_IMG = "messageImg";
	public static final String COLUMN_JIFEN = "jifen";
	public static final String COLUMN_URL = "url";
	public static final String COLUMN_DESC = "desc";

	public int id;
	public int type;
	public String time;
	public String name;
	public int activityType;
	public String messageImg;
	public int jifen;
	public String url;
	public String desc;

	/**
	 * Each getInt or getString throws JSONException when a required key is missing, so one absent
	 * field rejects the whole object. A type outside 0 to 3 matches no branch and leaves every
	 * field at its default.
	 */
	public Message(int type, JSONObject msg) throws JSONException {
		if (type == MSG) {
			this.type = MSG;
			id = msg.getInt("messageId");
			name = msg.getString("messageContent");
			// Plain messages take the current local time rather than a time from the JSON; the
			// other types read a server field.
			time = TimeUtil.currentLocalTimeString();
		} else if (type == ACTIVE) {
			this.type = type;
			id = msg.getInt("activityId");
			this.name = msg.getString("activityName");
			activityType = msg.getInt("activityType");
			time = msg.getString("startTime");
			messageImg = msg.getString("listImg");
		} else if (type == NEWS) {
			this.type = type;
			id = msg.getInt("newsId");
			this.name = msg.getString("title");
			time = msg.getString("createTime");
			messageImg = msg.getString("listImg");
			// For news the "subtitle" value is stored in url, and getContentValue writes it under
			// the "url" column.
			url = msg.getString("subtitle");
			desc = msg.getString("description");
		} else if (type == EXCHANGE) {
			this.type = type;
			id = msg.getInt("convertPrizeId");
			this.name = msg.getString("prizeName");
			time = msg.getString("createTime");
			messageImg = msg.getString("prizeImg");
			url = msg.getString("convertUrl");
			jifen = msg.getInt("credits");
		}
	}

	/**
	 * Used only by cursorToModel, so it skips the JSON parsing and leaves the fields to be filled
	 * from the cursor.
	 */
	private Message() {
	}

	/**
	 * Fields a type never sets are still written, as 0 or null; for example, a MSG entry stores
	 * activityType 0, jifen 0 and a null url.
	 */
	public ContentValues getContentValue() {
		ContentValues v = new ContentValues();
		v.put(COLUMN_TYPE, type);
		v.put(COLUMN_ID, id);
		v.put(COLUMN_NAME, name);
		v.put(COLUMN_TIME, time);
		v.put(COLUMN_ACTIVITE, activityType);
		v.put(COLUMN_MSG_IMG, messageImg);
		v.put(COLUMN_JIFEN, jifen);
		v.put(COLUMN_URL, url);
		v.put(COLUMN_DESC, desc);
		return v;
	}

	/**
	 * The cursor's projection must include all nine column constants, since getColumnIndex returns
	 * -1 for a missing column and reading that index fails.
	 */
	public static Message cursorToModel(Cursor c) {
		Message msg = new Message();
		msg.type = c.getInt(c.getColumnIndex(COLUMN_TYPE));
		msg.id = c.getInt(c.getColumnIndex(COLUMN_ID));
		msg.name = c.getString(c.getColumnIndex(COLUMN_NAME));
		msg.time = c.getString(c.getColumnIndex(COLUMN_TIME));
		msg.activityType = c.getInt(c.getColumnIndex(COLUMN_ACTIVITE));
		msg.messageImg = c.getString(c.getColumnIndex(COLUMN_MSG_IMG));
		msg.jifen = c.getInt(c.getColumnIndex(COLUMN_JIFEN));
		msg.url = c.getString(c.getColumnIndex(COLUMN_URL));
		msg.desc = c.getString(c.getColumnIndex(COLUMN_DESC));
		return msg;
	}
}
