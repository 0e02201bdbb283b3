/*
 * Maps a news row between a database Cursor and ContentValues. Each static string names one column
 * and also serves as a ContentValues key. cursorToModel reads all fourteen columns into the public
 * fields, and toContentValues writes the same fourteen back, so a stored row reads back unchanged.
 */
package cn.ixritia.mmi.hongta.model;

import android.content.ContentValues;
import android.database.Cursor;

public class News {
	/**
	 * The column names mix styles, such as "newsId" next to "news_type_id" and "u_id" for userId,
	 * so a table schema must use these exact strings.
	 */
	public static String NEWS_TYPE_NAME = "typeName";
	public static String NEWS_SRC = "source";
	/**
	 * This column fills userId, not a field named after the string.
	 */
	public static String NEWS_USER_ID = "u_id";
	public static String NEWS_USER_NAME = "userName";
	public static String NEWS_DEPART = "departmentId";
	public static String NEWS_IF_SHOW = "ifShow";

	public static String NEWS_ID = "newsId";
	public static String NEWS_TYPE_ID = "news_type_id";
	public static String NEWS_TITLE = "title";
	public static String NEWS_SUB = "subtitle";
	public static String NEWS_IMG = "listImg";
	public static String NEWS_DESC = "description";
	public static String NEWS_CREATETIME = "create_time";
	public static String NEWS_STATUS = "status";
	public static String NEWS_CLICK_NUM = "clicknum";

	public String description;
	public String listImg;
	public String subtitle;
	public String title;
	public String source;
	public int status;
	public int newsId;
	public int newsTypeId;
	public int clicknum;
	public String typeName;
	public int userId;
	public String userName;
	public int departmentId;
	public int ifShow;

	/**
	 * All fourteen columns must be in the cursor's projection, because getColumnIndex returns -1
	 * for a missing column and reading that index fails.
	 */
	public static News cursorToModel(Cursor c) {
		News news = new News();
		news.newsId = c.getInt(c.getColumnIndex(NEWS_ID));
		news.title = c.getString(c.getColumnIndex(NEWS_TITLE));
		news.subtitle = c.getString(c.getColumnIndex(NEWS_SUB));
		news.listImg = c.getString(c.getColumnIndex(NEWS_IMG));
		news.description = c.getString(c.getColumnIndex(NEWS_DESC));
		news.status = c.getInt(c.getColumnIndex(NEWS_STATUS));
		news.clicknum = c.getInt(c.getColumnIndex(NEWS_CLICK_NUM));
		news.newsTypeId = c.getInt(c.getColumnIndex(NEWS_TYPE_ID));
		news.typeName = c.getString(c.getColumnIndex(NEWS_TYPE_NAME));
		news.source = c.getString(c.getColumnIndex(NEWS_SRC));
		news.userId = c.getInt(c.getColumnIndex(NEWS_USER_ID));
		news.userName = c.getString(c.getColumnIndex(NEWS_USER_NAME));
		news.departmentId = c.getInt(c.getColumnIndex(NEWS_DEPART));
		news.ifShow = c.getInt(c.getColumnIndex(NEWS_IF_SHOW));
		return news;
	}

	/**
	 * The keys match the column strings cursorToModel reads, so the pair stays symmetric. A new
	 * field needs a constant and a line in both methods.
	 */
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(NEWS_ID, newsId);
		cv.put(NEWS_TITLE, title);
		cv.put(NEWS_SUB, subtitle);
		cv.put(NEWS_IMG, listImg);
		cv.put(NEWS_DESC, description);
		cv.put(NEWS_STATUS, status);
		cv.put(NEWS_CLICK_NUM, clicknum);
		cv.put(NEWS_TYPE_ID, newsTypeId);
		cv.put(NEWS_TYPE_NAME, typeName);
		cv.put(NEWS_SRC, source);
		cv.put(NEWS_USER_ID, userId);
		cv.put(NEWS_USER_NAME, userName);
		cv.put(NEWS_DEPART, departmentId);
		cv.put(NEWS_IF_SHOW, ifShow);
		return cv;
	}
}
