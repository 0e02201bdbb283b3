/*
 * Sets up static state for the whole process at startup: crash handling, a landscape screen size
 * and layout scale, the stored point gains and the device MAC. It also starts an automatic login
 * with saved credentials.
 */
package cn.ixritia.mmi.hongta;

import android.app.Application;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.Log;

import cn.ixritia.mmi.hongta.pref.PreferencesManager;
import cn.ixritia.mmi.hongta.service.HongTaService;
import cn.ixritia.mmi.hongta.util.AndroidUtil.DeviceUtil;

import err.CrashApplication;

public class HongTaApp extends Application {

	public static final String IMG_SPLIST = "=";
	public static final boolean USE_SYSTEM_PROVIDER = false;
	
	/**设备当前用户的id*/
	public static int userId = 0;
	
	/**组id*/
	public static int groupId = -1;
	/**屏幕宽,高*/
	public static int screenWidth, screenHeight;
	//初始适配用
	public static float PERCENT;
	public static int openPointsGain;
	/**扫描二维码获取的积分*/
	public static int qrPointsGain;
	
	public static int pollTimeIntervalMinute = 5;//默认5分钟
	
	public static String MAC;
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		CrashApplication.getInstance(this).onCreate();
		
		DisplayMetrics disc = getResources().getDisplayMetrics();
		screenWidth = disc.widthPixels;
		screenHeight = disc.heightPixels;
		// Stores the size in landscape form, with the larger side as screenWidth; a 1080 by 1920
		// portrait display gives a width of 1920 and a height of 1080.
		int temp = screenHeight;
		if(screenWidth < screenHeight){
			screenHeight = screenWidth;
			screenWidth = temp;
		}
		// Scale relative to a height of 640 pixels; a height of 1080 gives 1.6875.
		PERCENT = screenHeight/(640*1f);
		
		autoLogin();	
		
		qrPointsGain = PreferencesManager.getInstance(this).getQrPointsGain();
		openPointsGain = PreferencesManager.getInstance(this).getOpenPointsGain();
		
		MAC = DeviceUtil.getMacAddress(this);
	}

	@Override
	public void onLowMemory() {
		System.gc();
		Log.d(HongTaApp.class.getSimpleName(),"--low memory.");
		super.onLowMemory();
	}
	
	private void autoLogin(){
		String phone = PreferencesManager.getInstance(this).getUserPhone();
		String pwd = PreferencesManager.getInstance(this).getUserPassword();
		
		// Auto login runs only when both the phone and the password are stored; otherwise no login
		// starts here and userId keeps its default of 0.
		if(phone == null || pwd == null)
			return;
		
		// explicit, so that the password goes to this app's service alone
		Intent intent = new Intent("cn.ixritia.mmi.hongta.service.ACTION_LOGIN")
		.setClass(this, HongTaService.class)
		.putExtra("phone", phone)
		.putExtra("pwd", pwd);
		startService(intent);
	}
}
