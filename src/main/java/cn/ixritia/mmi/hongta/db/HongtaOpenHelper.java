/*
 * Stores the app's cached server data in a local SQLite database and returns it as model objects.
 * Callers get the single instance through getInstance, which builds the shared DBHelper. DBHelper
 * creates the tables on first open and drops and recreates all of them when the schema version
 * rises. Each insert method first deletes rows with the model's key (id, activity_id, news id, or
 * id plus type for messages), then inserts, in one transaction, so saving an item twice leaves one
 * row. Every public method is synchronized on the instance, so reads and writes from different
 * threads run one at a time.
 */
package cn.ixritia.mmi.hongta.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import cn.ixritia.mmi.hongta.model.ActiveModel;
import cn.ixritia.mmi.hongta.model.HomePageModel;
import cn.ixritia.mmi.hongta.model.Message;
import cn.ixritia.mmi.hongta.model.News;
import cn.ixritia.mmi.hongta.model.ProductModel;
import cn.ixritia.mmi.hongta.model.ProductType;
import cn.ixritia.mmi.hongta.model.UserInfo;
import cn.ixritia.mmi.hongta.model.Wizard;
import cn.ixritia.mmi.hongta.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HongtaOpenHelper {

	private static HongtaOpenHelper instance;
	private static DBHelper mOpenHelper;

	/**
	 * Built once from the application context, so holding it does not keep an activity alive;
	 * later calls ignore their context argument.
	 */
	public static synchronized HongtaOpenHelper getInstance(Context context) {
		if (instance == null) {
			instance = new HongtaOpenHelper(context.getApplicationContext());
		}
		return instance;
	}

	private HongtaOpenHelper(Context context) {

		if (mOpenHelper == null) {

			mOpenHelper = new DBHelper(context);

		}
	}

	private static final String TABLE_HOME_PAGE = "home_page";

	public synchronized void insertHomePage(HomePageModel model) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		// Deleting by the server id before inserting acts as an upsert, because _ID is a separate
		// auto-assigned key that would otherwise let duplicates of the same id pile up.
		db.delete(TABLE_HOME_PAGE, "id=" + model.getId(),
				null);
		db.insert(TABLE_HOME_PAGE, null, model.toContentValues());
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public synchronized List<HomePageModel> getHomePages() {
		// Rows come back ordered by server id.
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c = db
				.query(TABLE_HOME_PAGE, null, null, null, null, null,
						"id");
		List<HomePageModel> data = new ArrayList<HomePageModel>();
		while (c.moveToNext()) {
			data.add(HomePageModel.cursorToModel(c));
		}
		c.close();
		return data;
	}

	private static final String TABLE_USER_INFO = "user_info";

	public synchronized void insertUserInfo(UserInfo model) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		// Clears the whole table first, so it holds at most one user and getUserInfo reads that
		// row.
		db.delete(TABLE_USER_INFO, null, null);
		db.insert(TABLE_USER_INFO, null, model.toContentValues());
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public synchronized UserInfo getUserInfo() {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c = db.query(TABLE_USER_INFO, null, null, null, null, null, null);
		UserInfo info = null;
		// Returns null when no user has been stored or after deleteUserInfo.
		if (c.moveToFirst()) {
			info = UserInfo.cursorToModel(c);
		}
		c.close();
		return info;
	}

	public synchronized void deleteUserInfo() {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// Runs outside a transaction and removes every user row.
		db.execSQL("delete from " + TABLE_USER_INFO);
	}

	private static final String TABLE_PRODUCT_TYPE = "product_type";
	private static final String TABLE_PRODUCT_SIMPLE = "product_simple";

	public synchronized void insertProductType(ProductType model) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		// delete type
		db.delete(TABLE_PRODUCT_TYPE, "id="
				+ model.getId(), null);
		// insert type
		db.insert(TABLE_PRODUCT_TYPE, null, model.toContentValues());
		// delete and insert product simple
		Iterator<ProductType.ProductSimple> iterator = model.getProducts().iterator();
		// Only the products this type lists are replaced, each by its own id; other product_simple
		// rows with the same type_id are left as they are.
		while (iterator.hasNext()) {
			ProductType.ProductSimple simple = iterator.next();
			db.delete(TABLE_PRODUCT_SIMPLE, "id="
					+ simple.getId(), null);
			db.insert(TABLE_PRODUCT_SIMPLE, null, simple.toContentValues());
		}
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public synchronized List<ProductType> getProductTypes() {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c = db
				.query(TABLE_PRODUCT_TYPE, null, null, null, null, null,
						"sequence");
		List<ProductType> data = new ArrayList<ProductType>();
		int i = 0;
		while (c.moveToNext()) {
			ProductType type = ProductType.cursorToModel(c);
			// index is the type's 0-based position in sequence order, and each product gets its
			// own 0-based index in id order.
			type.index = i;
			i++;
			int j = 0;
			List<ProductType.ProductSimple> products = type.getProducts();
			// The list from cursorToModel is emptied so it holds only the product_simple rows read
			// for this type_id.
			products.clear();
			Cursor cSimple = db.query(TABLE_PRODUCT_SIMPLE, null,
					"type_id=" + type.getId(), null,
					null, null, "id");
			while (cSimple.moveToNext()) {
				ProductType.ProductSimple ps = ProductType.ProductSimple.cursorToModel(cSimple);
				ps.index=j;
				products.add(ps);
				j++;
			}
			cSimple.close();
			data.add(type);
		}
		c.close();
		return data;
	}

	private static final String TABLE_PRODUCT = "product";

	public synchronized void insertProductModel(ProductModel model) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		db.delete(TABLE_PRODUCT, "id=" + model.getId(), null);
		db.insert(TABLE_PRODUCT, null, model.toContentValues());
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public synchronized ProductModel getProductModel(int id) {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c = db.query(TABLE_PRODUCT, null, "id=" + id,
				null, null, null, "sequence DESC");
		ProductModel model = null;
		// insertProductModel normally keeps one row per id; if several exist, the one with the
		// highest sequence is returned because only the first row is read.
		if (c.moveToFirst()) {
			model = ProductModel.cursorToModel(c);
		}
		c.close();
		return model;
	}

	private static final String TABLE_WIZARD = "wizard";

	public synchronized void insertWizard(Wizard model) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		// Same delete-then-insert pattern, keyed on the wizard's id.
		db.delete(TABLE_WIZARD, "id=" + model.getId(), null);
		db.insert(TABLE_WIZARD, null, model.toContentValues());
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public synchronized List<Wizard> getWizards() {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c = db
				.query(TABLE_WIZARD, null, null, null, null, null, "id");
		List<Wizard> data = new ArrayList<Wizard>();
		while (c.moveToNext()) {
			data.add(Wizard.cursorToModel(c));
		}
		c.close();
		return data;
	}

	public static final String TABLE_ACTIVE = "t_active";

	public synchronized void insertActiveModel(ActiveModel model) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		// Active entries are keyed by activity_id, and getActiveModels returns them in that order.
		db.delete(TABLE_ACTIVE,
				"activity_id=" + model.activityId, null);
		db.insert(TABLE_ACTIVE, null, model.toContentValues());
		db.setTransactionSuccessful();
		db.endTransaction();

	}

	public synchronized List<ActiveModel> getActiveModels() {

		SQLiteDatabase db = mOpenHelper.getReadableDatabase();

		Cursor c = db.query(TABLE_ACTIVE, null, null, null, null, null,
				"activity_id");
		List<ActiveModel> data = new ArrayList<ActiveModel>();
		while (c.moveToNext()) {
			data.add(ActiveModel.cursorToModel(c));
		}
		c.close();
		return data;
	}

	public static final String TABLE_NEWS = "t_news";

	public synchronized void insertNews(News model) {

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		// News rows are keyed by the NEWS_ID column.
		db.delete(TABLE_NEWS, News.NEWS_ID + "=" + model.newsId, null);
		db.insert(TABLE_NEWS, null, model.toContentValues());
		db.setTransactionSuccessful();
		db.endTransaction();

	}

	public synchronized List<News> getNews() {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();

		// Descending news id, so higher ids come first.
		Cursor c = db.query(TABLE_NEWS, null, null, null, null, null, News.NEWS_ID
				+ " desc");
		List<News> data = new ArrayList<News>();
		while (c.moveToNext()) {
			data.add(News.cursorToModel(c));
		}
		c.close();
		return data;
	}

	public static final String TABLE_MSG = "t_msgs";

	public synchronized void insertMSG(Message model) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		// Messages are identified by id and type together, so equal ids of different types stay as
		// separate rows.
		db.delete(TABLE_MSG, "id=" + model.id + " and "
				+ "type=" + model.type, null);
		db.insert(TABLE_MSG, null, model.getContentValue());
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public synchronized List<Message> getMSG() {

		SQLiteDatabase db = mOpenHelper.getReadableDatabase();

		// time is a TEXT column, so this descending order compares strings, not numbers.
		Cursor c = db.query(TABLE_MSG, null, null, null, null, null,
				"time desc");
		List<Message> data = new ArrayList<Message>();
		while (c.moveToNext()) {
			data.add(Message.cursorToModel(c));
		}
		c.close();
		return data;
	}
	
	/**
	 * Empties all three product tables in one transaction and leaves the others untouched.
	 */
	public synchronized void deleteAllProduct() {

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		db.execSQL("delete from " + TABLE_PRODUCT_TYPE);
		db.execSQL("delete from " + TABLE_PRODUCT_SIMPLE);
		db.execSQL("delete from " + TABLE_PRODUCT);
		db.setTransactionSuccessful();
		db.endTransaction();
	}


	/**
	 * Clears home page, product and news tables together; user_info, wizard, t_active and t_msgs
	 * keep their rows.
	 */
	public synchronized void deleteAllData() {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		db.execSQL("delete from " + TABLE_HOME_PAGE);
		db.execSQL("delete from " + TABLE_PRODUCT_TYPE);
		db.execSQL("delete from " + TABLE_PRODUCT_SIMPLE);
		db.execSQL("delete from " + TABLE_PRODUCT);
		db.execSQL("delete from " + TABLE_NEWS);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Every table gets an auto-assigned _ID key next to the server's own id column, and the outer
	 * class filters and replaces rows by the server column.
	 */
	class DBHelper extends SQLiteOpenHelper {

		private static final String DATABASE_NAME = "hongta.db";
		/**
		 * Raising this number makes onUpgrade wipe and rebuild every table on existing installs.
		 */
		private static final int DATABASE_VERSION = 11;

		private static final String TAG = "hongta_database";

		public DBHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Runs only when the database file is first created; the column names here are the ones
		 * the outer class filters and sorts on, such as id, type_id, sequence, activity_id and
		 * time.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE "
					+ TABLE_HOME_PAGE
					+ " ("
					+ BaseColumns._ID
					+ " INTEGER PRIMARY KEY,"
					+ "id INTEGER,"
					+ "img TEXT,"
					+ "text1 TEXT,"
					+ "text2 TEXT,"
					+ "text3 TEXT,"
					+ "title1 TEXT,"
					+ "title2 TEXT,"
					+ "title3 TEXT,"
					+ "if_show INTEGER,"
					+ "status INTEGER" + ");");

			db.execSQL("CREATE TABLE " + TABLE_USER_INFO + " ("
					+ BaseColumns._ID + " INTEGER PRIMARY KEY,"
					+ "id INTEGER,"
					+ "nickname TEXT,"
					+ "email TEXT,"
					+ "age INTEGER,"
					+ "smoke_age INTEGER,"
					+ "photo_count INTEGER,"
					+ "points INTEGER" + ");");

			db.execSQL("CREATE TABLE " + TABLE_PRODUCT_TYPE + " ("
					+ BaseColumns._ID + " INTEGER PRIMARY KEY,"
					+ "id INTEGER,"
					+ "name TEXT,"
					+ "sequence INTEGER" + ");");

			db.execSQL("CREATE TABLE " + TABLE_PRODUCT_SIMPLE + " ("
					+ BaseColumns._ID + " INTEGER PRIMARY KEY,"
					+ "id INTEGER,"
					+ "name TEXT,"
					+ "img TEXT,"
					+ "type_id INTEGER" + ");");

			db.execSQL("CREATE TABLE " + TABLE_PRODUCT + " ("
					+ BaseColumns._ID + " INTEGER PRIMARY KEY,"
					+ "id INTEGER,"
					+ "name TEXT,"
					+ "sequence INTEGER,"
					+ "type_id INTEGER,"
					+ "type_name TEXT,"
					+ "type_sequence TEXT,"
					+ "description TEXT,"
					+ "price DECIMAL,"
					+ "img TEXT,"
					+ "img_front TEXT,"
					+ "img_back TEXT,"
					+ "img_top TEXT,"
					+ "img_bottom TEXT,"
					+ "img_left TEXT,"
					+ "img_right TEXT,"
					+ "create_time TEXT,"
					+ "mark TEXT,"
					+ "width INTEGER,"
					+ "height INTEGER,"
					+ "length INTEGER,"
					+ "if_show INTEGER" + ");");

			db.execSQL("CREATE TABLE " + TABLE_WIZARD + " ("
					+ BaseColumns._ID + " INTEGER PRIMARY KEY,"
					+ "id INTEGER,"
					+ "name TEXT,"
					+ "description TEXT,"
					+ "img TEXT,"
					+ "img1 TEXT,"
					+ "count INTEGER,"
					+ "points INTEGER" + ");");

			db.execSQL("CREATE TABLE " + TABLE_ACTIVE + " (" + BaseColumns._ID
					+ " INTEGER PRIMARY KEY," + "activity_id"
					+ " INTEGER," + "activity_name" + " TEXT,"
					+ "activity_type" + " INTEGER,"
					+ "sequence" + " INTEGER,"
					+ "list_img" + " TEXT" + ");");

			db.execSQL("CREATE TABLE " + TABLE_NEWS + " (" + BaseColumns._ID
					+ " INTEGER PRIMARY KEY," + News.NEWS_ID + " INTEGER,"
					+ News.NEWS_TITLE + " TEXT," + News.NEWS_SUB + " TEXT," + News.NEWS_IMG
					+ " TEXT," + News.NEWS_DESC + " TEXT,"
					+ News.NEWS_CREATETIME + " TEXT,"
					+ News.NEWS_STATUS + " INTEGER,"
					+ News.NEWS_CLICK_NUM + " INTEGER,"
					+ News.NEWS_TYPE_ID + " INTEGER,"
					+ News.NEWS_TYPE_NAME + " TEXT,"
					+ News.NEWS_SRC + " TEXT,"
					+ News.NEWS_USER_ID + " INTEGER,"
					+ News.NEWS_USER_NAME + " TEXT,"
					+ News.NEWS_DEPART + " INTEGER,"
					+ News.NEWS_IF_SHOW + " INTEGER"
					+ ");");

			db.execSQL("CREATE TABLE " + TABLE_MSG + " (" + BaseColumns._ID
					+ " INTEGER PRIMARY KEY," + "type" + " INTEGER,"
					+ "id" + " INTEGER," + "jifen"
					+ " INTEGER," + "name" + " TEXT," + "time"
					+ " TEXT," + "messageImg" + " TEXT,"
					+ "desc" + " TEXT," + "url" + " TEXT,"
					+ "activityType" + " INTEGER"
					+ ");");

		}

		/**
		 * Nothing is migrated: every table, including user info and messages, is dropped, so the
		 * app starts with an empty cache.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_HOME_PAGE);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER_INFO);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_PRODUCT_TYPE);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_PRODUCT_SIMPLE);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_PRODUCT);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_WIZARD);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACTIVE);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NEWS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_MSG);
			// Calling onCreate last gives the upgraded database the same schema a fresh install
			// gets.
			onCreate(db);
		}

	}

}
