package cn.sharesdk.sina.weibo;

import cn.sharesdk.framework.Platform;

/**
 * Stand-in for ShareSDK's Sina Weibo platform.
 */
public class SinaWeibo extends Platform {

	public static final String NAME = "SinaWeibo";

	public static class ShareParams extends Platform.ShareParams {
		public String text;
		public String imagePath;
	}
}
