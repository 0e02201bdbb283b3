/*
 * Maps a product type row, and a nested short product row, between a database Cursor and
 * ContentValues. A ProductType owns a list of ProductSimple entries that callers fill through
 * getProducts(). setProductType() then stamps the type id and a position on each entry before
 * ProductSimple.toContentValues writes them. The name helpers give shortened labels for display.
 */
package cn.ixritia.mmi.hongta.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class ProductType {
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String SEQUENCE = "sequence";
	
	private int productTypeId;
	private String typeName;
	private int sequence;

	/**
	 * The public index field is never set by this class; setProductType fills index only on the
	 * ProductSimple entries.
	 */
	public int index;

	/**
	 * Starts empty and never null. getProducts hands out this same list, so callers add to it
	 * directly.
	 */
	private List<ProductSimple> products = new ArrayList<ProductSimple>();

	public static ProductType cursorToModel(Cursor c) {
		ProductType type = new ProductType();
		type.productTypeId = c.getInt(c.getColumnIndex(ID));
		type.typeName = c.getString(c.getColumnIndex(NAME));
		type.sequence = c.getInt(c.getColumnIndex(SEQUENCE));
		return type;
	}

	/**
	 * Returns the list itself, not a copy, so changes made by the caller show up in setProductType
	 * and toString.
	 */
	public List<ProductSimple> getProducts() {
		return products;
	}

	/**
	 * Call this after the list is filled: each entry gets this type's id and its position, so
	 * three products get index 0, 1 and 2. An entry added later keeps its old values until this
	 * runs again.
	 */
	public void setProductType() {
		int index = 0;
		for (ProductSimple ps : products) {
			ps.setProductType(productTypeId);
			ps.index = index++;
		}
	}

	public int getId() {
		return productTypeId;
	}

	public void setId(int typeId) {
		this.productTypeId = typeId;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public String getName() {
		return typeName;
	}
	
	/**
	 * typeName must be non-null. Names up to five characters after trimming are returned trimmed;
	 * longer ones become ".." plus the first five characters, so "ABCDEFG" gives "..ABCDE".
	 */
	public String getSimpleName() {
		String simpleName = typeName.trim();
		if (simpleName.length() > 5) {
			simpleName = ".." + typeName.trim().substring(0, 5);
		}
		return simpleName;
	}

	public void setName(String name) {
		this.typeName = name;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Each product is printed on its own line after the type's fields.
		for (int i = 0; i < products.size(); i++) {
			sb.append('\n').append(products.get(i).toString());
		}
		return "ProductType [productTypeId=" + productTypeId + ", sequence=" + sequence + ", typeName=" + typeName + ", products="
				+ sb.toString() + "]";
	}
	
	/**
	 * Short product record with id, name, image and owning type id, loaded from and written to its
	 * own four columns.
	 */
	public static class ProductSimple{
		public static final String ID="id";
		public static final String NAME="name";
		public static final String IMG="img";
		public static final String TYPE_ID="type_id";
		
		private int productId;
		private String productName;
		private String productImg;
		private int productTypeId;
		
		/**
		 * Filled by ProductType.setProductType with the entry's position in its type's list; it is
		 * not read from or written to the database.
		 */
		public int index;

		public static ProductSimple cursorToModel(Cursor c) {
			ProductSimple type = new ProductSimple();
			type.productId = c.getInt(c.getColumnIndex(ID));
			type.productName = c.getString(c.getColumnIndex(NAME));
			type.productImg = c.getString(c.getColumnIndex(IMG));
			type.productTypeId = c.getInt(c.getColumnIndex(TYPE_ID));
			return type;
		}

		public String getName() {
			return productName;
		}
		
		/**
		 * The name is not trimmed here. Up to six characters it is returned whole; from seven on
		 * it becomes the first five plus "..", so "ABCDEFG" gives "ABCDE..". A null name throws
		 * NullPointerException.
		 */
		public String getShortName(){
			return productName.length() <=6?productName:productName.substring(0, 5)+"..";
		}

		public String getImageUrl() {
			return productImg;
		}

		@Override
		public String toString() {
			return "ProductSimple [productId=" + productId + ", productName=" + productName + ", productImg=" + productImg + "]";
		}

		public int getId() {
			return productId;
		}
		
		/**
		 * Trims first, then cuts to five characters without any marker, so "  ABCDEFG" gives
		 * "ABCDE".
		 */
		public String getSimpleName(){
			String name = productName.trim();
			return name.length() > 5 ? name.substring(0, 5) : name;
		}

		public void setProductType(int typeId) {
			this.productTypeId = typeId;
		}
		
		/**
		 * productTypeId is written as last set, by cursorToModel or setProductType, so unless one
		 * of them ran the type id stored is 0.
		 */
		public ContentValues toContentValues() {
			ContentValues cv = new ContentValues();
			cv.put(ID, productId);
			cv.put(NAME, productName);
			cv.put(IMG, productImg);
			cv.put(TYPE_ID, productTypeId);
			return cv;
		}
		
	}
	
	public ContentValues toContentValues(){
		ContentValues cv = new ContentValues();
		cv.put(ID, productTypeId);
		cv.put(NAME, typeName);
		cv.put(SEQUENCE, sequence);
		return cv;
	}
}
