/*
 * Forwards messages to one static Handler: setHandler must run before sendMessage, which packs the
 * type and content into a Bundle posted to that Handler.
 */
package org.cocos2dx.hellocpp;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * 在此类中，运用Android提供的消息机制与JNI交互
 */

public class JNIHelper {

	private static Handler mHandler;

	public static void setHandler(Handler h) {

		mHandler = h;
	}

	public static void sendMessage(int argc, String script){

		Message msg = mHandler.obtainMessage();
		Bundle data = new Bundle();
		data.putInt("type", argc);
		data.putString("content", script);
		msg.setData(data);
		mHandler.sendMessage(msg);
	}
}
