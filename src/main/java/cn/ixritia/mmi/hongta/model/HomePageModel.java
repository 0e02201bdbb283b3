/*
 * Maps a home-page record between a database Cursor and ContentValues and gives read-only access
 * through getters. cursorToModel fills every private field from the columns named by the
 * constants, toContentValues writes the same ten columns back, and the getters and toString read
 * the result.
 */
package cn.ixritia.mmi.hongta.model;

import android.content.ContentValues;
import android.database.Cursor;

public class HomePageModel {

	// 数据库中的字段定义
	public static final String ID = "id";
	public static final String IMG = "img";
	public static final String TEXT1 = "text1";
	public static final String TEXT2 = "text2";
	public static final String TEXT3 = "text3";
	public static final String TITLE1 = "title1";
	public static final String TITLE2 = "title2";
	public static final String TITLE3 = "title3";
	public static final String IF_SHOW = "if_show";
	public static final String STATUS = "status";

	/**
	 * ifShow and status have no getters; they are only read from the cursor, written to
	 * ContentValues and printed by toString.
	 */
	private int ifShow;
	private int status;
	/**
	 * The value in the "id" column lands here, and getId returns it.
	 */
	private int companyId;
	private String img;
	private String text1;
	private String text2;
	private String text3;
	private String title1;
	private String title2;
	private String title3;

	/**
	 * Every one of the ten columns must be in the cursor's projection, since getColumnIndex
	 * returns -1 for a missing column and reading that index fails.
	 */
	public static HomePageModel cursorToModel(Cursor c) {
		HomePageModel model = new HomePageModel();
		model.companyId = c.getInt(c.getColumnIndex(ID));
		model.img = c.getString(c.getColumnIndex(IMG));
		model.text1 = c.getString(c.getColumnIndex(TEXT1));
		model.text2 = c.getString(c.getColumnIndex(TEXT2));
		model.text3 = c.getString(c.getColumnIndex(TEXT3));
		model.title1 = c.getString(c.getColumnIndex(TITLE1));
		model.title2 = c.getString(c.getColumnIndex(TITLE2));
		model.title3 = c.getString(c.getColumnIndex(TITLE3));
		model.ifShow = c.getInt(c.getColumnIndex(IF_SHOW));
		model.status = c.getInt(c.getColumnIndex(STATUS));
		return model;
	}

	public int getId() {
		return companyId;
	}

	public String getImg() {
		return img;
	}

	public String getTitle1() {
		return title1;
	}

	public String getTitle2() {
		return title2;
	}

	public String getTitle3() {
		return title3;
	}

	public String getText1() {
		return text1;
	}

	public String getText2() {
		return text2;
	}

	public String getText3() {
		return text3;
	}

	@Override
	public String toString() {
		return "HomePageModel [companyId=" + companyId + ", img=" + img + ", title1=" + title1 + ", text1=" + text1
				+ ", title2=" + title2 + ", text2=" + text2 + ", title3=" + title3 + ", text3=" + text3 + ", ifShow="
				+ ifShow + ", status=" + status + "]";
	}

	/**
	 * The keys are the same constants cursorToModel reads, so a model stored with these values and
	 * read back yields the same field values.
	 */
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(ID, companyId);
		cv.put(IMG, img);
		cv.put(TEXT1, text1);
		cv.put(TEXT2, text2);
		cv.put(TEXT3, text3);
		cv.put(TITLE1, title1);
		cv.put(TITLE2, title2);
		cv.put(TITLE3, title3);
		cv.put(IF_SHOW, ifShow);
		cv.put(STATUS, status);
		return cv;
	}
}
