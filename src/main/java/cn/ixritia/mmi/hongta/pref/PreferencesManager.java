/*
 * Keeps four SharedPreferences files (user, inf, points, guide) behind a process-wide singleton,
 * with a save and a read method for each stored value. Every method reopens its file by name from
 * the Context given to the first getInstance(Context) call. Saves write through commit, so each
 * one is on disk before the method returns. clearAll empties the user, points and inf files, which
 * drops the stored phone, password, image and points data, while the guide file keeps its values.
 */
package cn.ixritia.mmi.hongta.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class PreferencesManager {
	/**
	 * Holds the first instance; later getInstance(Context) calls ignore the context they are
	 * given.
	 */
	private static PreferencesManager prefs;
	private static final String PREF_USER = "user";
	private static final String PREF_INF = "inf";
	private static final String PREF_POINTS = "points";
	private static final String PREF_GUIDE = "guide";

	private Context mContext;

	public static PreferencesManager getInstance(Context context) {
		if (prefs == null) {
			prefs = new PreferencesManager(context);
		}
		return prefs;
	}

	/**
	 * Returns null until getInstance(Context) has run at least once.
	 */
	public static PreferencesManager getInstance() {
		return prefs;
	}

	private PreferencesManager(Context context) {
		mContext = context;
	}

	/**
	 * The guide file is left untouched, so the guide flag and the last seen ids keep their values
	 * across clearAll.
	 */
	public void clearAll() {
		clearSharedPreference(PREF_USER);
		clearSharedPreference(PREF_POINTS);
		clearSharedPreference(PREF_INF);
	}

	/**
	 * 清除指定名称的偏好设置
	 */
	private void clearSharedPreference(String name) {
		// clear followed by commit removes every key in the named file synchronously; the boolean
		// that commit returns is not checked.
		Editor editor = mContext.getSharedPreferences(name,
				Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();
	}

	// 保存当前登录账号和密码
	public void saveUserLogin(String user, String pwd) {
		Editor editor = mContext.getSharedPreferences(PREF_USER,
				Context.MODE_PRIVATE).edit();
		editor.putString("phone", user);
		editor.putString("pwd", pwd);
		editor.commit();
	}

	/**
	 * Replaces only the phone key; a password saved earlier by saveUserLogin stays.
	 */
	public void savephone(String phone) {
		Editor editor = mContext.getSharedPreferences(PREF_USER,
				Context.MODE_PRIVATE).edit();
		editor.putString("phone", phone);
		editor.commit();
	}

	// 得到登录账号
	public String getUserPhone() {
		SharedPreferences pref = mContext.getSharedPreferences(PREF_USER,
				Context.MODE_PRIVATE);
		// Returns null when nothing has been saved, and again after clearAll.
		return pref.getString("phone", null);
	}

	// 得到登录密码
	public String getUserPassword() {
		SharedPreferences pref = mContext.getSharedPreferences(PREF_USER,
				Context.MODE_PRIVATE);
		return pref.getString("pwd", null);
	}
	// 保存启动图片guid
		public void saveStartImageGUID(String guid) {
			Editor editor = mContext.getSharedPreferences(PREF_INF,
					Context.MODE_PRIVATE).edit();
			editor.putString("imageGUID", guid);
			editor.commit();
		}
		// 获取启动图片guid
		public String getStartImageGUID() {
			SharedPreferences pref = mContext.getSharedPreferences(PREF_INF,
					Context.MODE_PRIVATE);
			return pref.getString("imageGUID", null);
		}
		// 保存启动图片地址
		public void saveStartImageFilePath(String imagePath) {
			Editor editor = mContext.getSharedPreferences(PREF_INF,
					Context.MODE_PRIVATE).edit();
			editor.putString("filePath", imagePath);
			editor.commit();
		}
		// 获取图片地址
		public String getImagePath(){
			return mContext.getSharedPreferences(PREF_INF, Context.MODE_PRIVATE).getString("filePath", null);
		}
	// 保存活动默认图片guid
	public void saveHuodongDefaultImageGUID(String guid) {
		Editor editor = mContext.getSharedPreferences(PREF_INF,
				Context.MODE_PRIVATE).edit();
		editor.putString("huodongImageGUID", guid);
		editor.commit();
	}

	// 获取活动默认图片guid
	public String getHuodongDefaultImageGUID() {
		SharedPreferences pref = mContext.getSharedPreferences(PREF_INF,
				Context.MODE_PRIVATE);
		return pref.getString("huodongImageGUID", null);
	}

	// 保存活动默认图片地址
	public void saveHuodongDefaultImageFilePath(String imagePath) {
		Editor editor = mContext.getSharedPreferences(PREF_INF,
				Context.MODE_PRIVATE).edit();
		editor.putString("huodong_filePath", imagePath);
		editor.commit();
	}

	// 获取活动默认图片地址
	public String getHuodongDefaultImagePath() {
		return mContext.getSharedPreferences(PREF_INF, Context.MODE_PRIVATE)
				.getString("huodong_filePath", null);
	}

	// 保存默认的积分数据
	public void saveDefaultPointsGain(int qrPoints, int openPoints) {
		// Both values go into one commit, so they are written together.
		Editor editor = mContext.getSharedPreferences(PREF_POINTS,
				Context.MODE_PRIVATE).edit();
		editor.putInt("qr_points", qrPoints);
		editor.putInt("open_points", openPoints);
		editor.commit();
	}

	// 读取默认的qr积分
	public int getQrPointsGain() {
		// Reads 0 when no value was saved, which also holds after clearAll empties this file.
		return mContext.getSharedPreferences(PREF_POINTS, Context.MODE_PRIVATE)
				.getInt("qr_points", 0);
	}

	// 读取默认的open积分
	public int getOpenPointsGain() {
		return mContext.getSharedPreferences(PREF_POINTS, Context.MODE_PRIVATE)
				.getInt("open_points", 0);
	}
	public boolean getShowGuideState(){
		// Defaults to true, so the guide shows until false is saved; this key sits in the guide
		// file, which clearAll keeps.
		return mContext.getSharedPreferences(PREF_GUIDE, Context.MODE_PRIVATE)
				.getBoolean("canShow", true);
	}
	public void setShowGuideState(boolean canShow){
		Editor editor = mContext.getSharedPreferences(PREF_GUIDE,
				Context.MODE_PRIVATE).edit();
		editor.putBoolean("canShow", canShow);
		editor.commit();
	}
	
	/**
	 * The last seen ids share the guide file with the guide flag and read -1 until something is
	 * saved, so callers can tell an unsaved id from 0.
	 */
	public void saveLastActivityID(int activity_id){
		Editor editor = mContext.getSharedPreferences(PREF_GUIDE,
				Context.MODE_PRIVATE).edit();
		editor.putInt("last_activity_id", activity_id);
		editor.commit();
	}
	
	public int getLastActivityID(){
		return mContext.getSharedPreferences(PREF_GUIDE,
				Context.MODE_PRIVATE).getInt("last_activity_id", -1);
	}
	
	public void saveLastNewsID(int news_id){
		Editor editor = mContext.getSharedPreferences(PREF_GUIDE,
				Context.MODE_PRIVATE).edit();
		editor.putInt("last_news_id", news_id);
		editor.commit();
	}
	
	public int getLastNewsID(){
		return mContext.getSharedPreferences(PREF_GUIDE,
				Context.MODE_PRIVATE).getInt("last_news_id", -1);
	}
	
	public void saveLastDuiJiangID(int duijiang_id){
		Editor editor = mContext.getSharedPreferences(PREF_GUIDE,
				Context.MODE_PRIVATE).edit();
		editor.putInt("last_duijiang_id", duijiang_id);
		editor.commit();
	}
	
	public int getLastDuiJiangID(){
		return mContext.getSharedPreferences(PREF_GUIDE,
				Context.MODE_PRIVATE).getInt("last_duijiang_id", -1);
	}
}
