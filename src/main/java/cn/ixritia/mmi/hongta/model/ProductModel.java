/*
 * Maps a product row, with its type details, dimensions, price and six image views, between a
 * database Cursor and ContentValues. cursorToModel fills the fields from the twenty-one column
 * constants, and toContentValues writes the same columns back. getId and toString read the stored
 * values.
 */
package cn.ixritia.mmi.hongta.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.math.BigDecimal;

public class ProductModel {
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String SEQUENCE = "sequence";
	public static final String TYPE_ID = "type_id";
	public static final String TYPE_NAME = "type_name";
	public static final String TYPE_SEQUENCE = "type_sequence";
	public static final String DESCRIPTION = "description";
	public static final String PRICE = "price";
	public static final String IMG = "img";
	/**
	 * The front image column maps to positiveImg; the other view columns map to backImg, topImg,
	 * bottomImg, leftImg and rightImg.
	 */
	public static final String IMG_FRONT = "img_front";
	public static final String IMG_BACK = "img_back";
	public static final String IMG_TOP = "img_top";
	public static final String IMG_BOTTOM = "img_bottom";
	public static final String IMG_LEFT = "img_left";
	public static final String IMG_RIGHT = "img_right";
	public static final String CREATE_TIME = "create_time";
	public static final String MARK = "mark";
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";
	public static final String LENGTH = "length";
	public static final String IF_SHOW = "if_show";

	private int productId;
	public String productName;
	private int productTypeId;
	public String typeName;
	public String backImg;
	public String bottomImg;
	public String createTime;
	public String description;
	public String leftImg;
	public String mark;
	public String positiveImg;
	public String productImg;
	public String rightImg;
	public String topImg;
	/**
	 * Held as a string, read with getString and written back as a string, even though sequence
	 * itself is an int.
	 */
	private String typeSequence;
	private int ifShow;
	public int width;
	public int height;
	public int length;
	private int sequence;
	/**
	 * The local* image fields belong to neither column mapping, so they are neither stored in nor
	 * read from the database.
	 */
	public String localpositiveImg;
	public String localBackImg;
	public String localBottomimg;
	public String localleftImg;
	public String localrightImg;
	public String localtopImg;
	/**
	 * Stored in the database as a double and held here as a BigDecimal, converted on each read and
	 * write.
	 */
	private BigDecimal price;

	/**
	 * Every column constant must be in the cursor's projection, because getColumnIndex returns -1
	 * for a missing column and reading that index fails.
	 */
	public static ProductModel cursorToModel(Cursor c) {
		ProductModel model = new ProductModel();
		model.productId = c.getInt(c.getColumnIndex(ID));
		model.productName = c.getString(c.getColumnIndex(NAME));
		model.sequence = c.getInt(c.getColumnIndex(SEQUENCE));
		model.productTypeId = c.getInt(c.getColumnIndex(TYPE_ID));
		model.typeName = c.getString(c.getColumnIndex(TYPE_NAME));
		model.typeSequence = c.getString(c.getColumnIndex(TYPE_SEQUENCE));
		model.description = c.getString(c.getColumnIndex(DESCRIPTION));
		// new BigDecimal(double) keeps the exact binary value of the double, so a stored 0.1
		// becomes 0.1000000000000000055511151231257827..., not 0.1.
		model.price = new BigDecimal(c.getDouble(c.getColumnIndex(PRICE)));
		model.productImg = c.getString(c.getColumnIndex(IMG));
		model.positiveImg = c.getString(c.getColumnIndex(IMG_FRONT));
		model.backImg = c.getString(c.getColumnIndex(IMG_BACK));
		model.topImg = c.getString(c.getColumnIndex(IMG_TOP));
		model.bottomImg = c.getString(c.getColumnIndex(IMG_BOTTOM));
		model.leftImg = c.getString(c.getColumnIndex(IMG_LEFT));
		model.rightImg = c.getString(c.getColumnIndex(IMG_RIGHT));
		model.createTime = c.getString(c.getColumnIndex(CREATE_TIME));
		model.mark = c.getString(c.getColumnIndex(MARK));
		model.width = c.getInt(c.getColumnIndex(WIDTH));
		model.height = c.getInt(c.getColumnIndex(HEIGHT));
		model.length = c.getInt(c.getColumnIndex(LENGTH));
		model.ifShow = c.getInt(c.getColumnIndex(IF_SHOW));
		return model;
	}

	public int getId() {
		return productId;
	}

	@Override
	public String toString() {
		// The text leaves out width, height, length and the local* image fields.
		return "ProductModel [productId=" + productId + ", productName=" + productName + ", productTypeId="
				+ productTypeId + ", typeName=" + typeName + ", backImg=" + backImg + ", bottomImg=" + bottomImg
				+ ", createTime=" + createTime + ", description=" + description + ", leftImg=" + leftImg + ", mark="
				+ mark + ", positiveImg=" + positiveImg + ", productImg=" + productImg + ", rightImg=" + rightImg
				+ ", topImg=" + topImg + ", typeSequence=" + typeSequence + ", ifShow=" + ifShow + ", sequence="
				+ sequence + ", price=" + price + "]";
	}

	/**
	 * price must be non-null here, as it is after cursorToModel, because doubleValue() is called
	 * on it; a model built with new and no price throws NullPointerException.
	 */
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(ID, productId);
		cv.put(NAME, productName);
		cv.put(SEQUENCE, sequence);
		cv.put(TYPE_ID, productTypeId);
		cv.put(TYPE_NAME, typeName);
		cv.put(TYPE_SEQUENCE, typeSequence);
		cv.put(DESCRIPTION, description);
		// Turning the price back into a double loses any precision the BigDecimal held beyond a
		// double.
		cv.put(PRICE, price.doubleValue());
		cv.put(IMG, productImg);
		cv.put(IMG_FRONT, positiveImg);
		cv.put(IMG_BACK, backImg);
		cv.put(IMG_TOP, topImg);
		cv.put(IMG_BOTTOM, bottomImg);
		cv.put(IMG_LEFT, leftImg);
		cv.put(IMG_RIGHT, rightImg);
		cv.put(CREATE_TIME, createTime);
		cv.put(MARK, mark);
		cv.put(WIDTH, width);
		cv.put(HEIGHT, height);
		cv.put(LENGTH, length);
		cv.put(IF_SHOW, ifShow);
		return cv;
	}
}
