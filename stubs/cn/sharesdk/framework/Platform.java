package cn.sharesdk.framework;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for a ShareSDK platform: share() keeps what was shared in shared and reports
 * onComplete to the listener.
 */
public abstract class Platform {

	public static final int SHARE_TEXT = 1;
	public static final int SHARE_IMAGE = 2;
	public static final int ACTION_SHARE = 9;

	public static class ShareParams {
	}

	public final List<ShareParams> shared = new ArrayList<ShareParams>();
	private PlatformActionListener listener;

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void share(ShareParams params) {
		synchronized (shared) {
			shared.add(params);
		}
		// Always completes here; ShareSDK can report onError.
		if (listener != null) {
			listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
		}
	}
}
