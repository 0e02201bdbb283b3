package org.cocos2dx.lib;

/**
 * Stand-in for cocos2d-x's renderer: it keeps the last sensor location handed to the engine.
 */
public class Cocos2dxRenderer {

	public static volatile float heading, roll;

	public static void setSencerLocation(float heading, float roll) {
		Cocos2dxRenderer.heading = heading;
		Cocos2dxRenderer.roll = roll;
	}
}
