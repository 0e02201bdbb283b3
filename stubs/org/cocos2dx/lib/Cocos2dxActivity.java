package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Stand-in for cocos2d-x's activity, the game engine's host, which can't be had here. The
 * engine's scenes are not run; it reports back through JNIHelper.sendMessage.
 */
public class Cocos2dxActivity extends Activity {
}
