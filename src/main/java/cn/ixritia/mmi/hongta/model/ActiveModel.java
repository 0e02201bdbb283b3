/*
 * Maps one activity row between a database Cursor and ContentValues. The string constants serve as
 * both column names and ContentValues keys, so a model written by toContentValues reads back
 * through cursorToModel.
 */
package cn.ixritia.mmi.hongta.model;

import android.content.ContentValues;
import android.database.Cursor;

public class ActiveModel {
	public static final String ACTIVE_ID = "activity_id";
	public static final String ACTIVE_NAME = "activity_name";
	public static final String ACTIVE_TYPE = "activity_type";
	public static final String ACTIVE_LIST_IMG = "list_img";
	public static final String ACTIVE_SEQUENCE = "sequence";

	/**
	 * TYPE_WEIBO through TYPE_ACTIVE (1 to 4) are the values expected in activityType.
	 */
	public static final int TYPE_WEIBO = 1;// 微博活动
	public static final int TYPE_PHOTO = 2;// 照片活动
	public static final int TYPE_VOTE = 3; // 投票活动
	public static final int TYPE_ACTIVE = 4;// 主题活动

	public int activityId;
	public String activityName;
	public int activityType;
	public String listImg;
	public int sequence;

	/**
	 * The cursor must already sit on a row and its projection must include all five columns;
	 * getColumnIndex returns -1 for a missing column, and reading index -1 fails.
	 */
	public static ActiveModel cursorToModel(Cursor c) {
		ActiveModel am = new ActiveModel();
		am.activityId = c.getInt(c.getColumnIndex(ACTIVE_ID));
		am.activityName = c.getString(c.getColumnIndex(ACTIVE_NAME));
		am.activityType = c.getInt(c.getColumnIndex(ACTIVE_TYPE));
		am.listImg = c.getString(c.getColumnIndex(ACTIVE_LIST_IMG));
		am.sequence = c.getInt(c.getColumnIndex(ACTIVE_SEQUENCE));
		return am;
	}

	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(ACTIVE_ID, activityId);
		cv.put(ACTIVE_NAME, activityName);
		cv.put(ACTIVE_TYPE, activityType);
		cv.put(ACTIVE_LIST_IMG, listImg);
		cv.put(ACTIVE_SEQUENCE, sequence);
		return cv;
	}
}
