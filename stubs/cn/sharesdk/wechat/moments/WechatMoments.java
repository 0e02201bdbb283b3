package cn.sharesdk.wechat.moments;

import cn.sharesdk.framework.Platform;

/**
 * Stand-in for ShareSDK's WeChat Moments platform.
 */
public class WechatMoments extends Platform {

	public static final String NAME = "WechatMoments";

	public static class ShareParams extends Platform.ShareParams {
		public String title;
		public String text;
		public String imagePath;
		public int shareType;
	}
}
