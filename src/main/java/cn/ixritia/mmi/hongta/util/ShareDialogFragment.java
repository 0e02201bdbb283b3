/*
 * Shows a two-button dialog that shares text and an optional image path to Sina Weibo or WeChat
 * Moments through ShareSDK. newInstance puts the text and path in the fragment arguments and the
 * handler in a field. onCreate reads them back, starts the SDK and attaches result listeners to
 * both platforms; the buttons built in onCreateDialog then call share. Only the Weibo listener
 * reports back, sending message 1 on success and 4 on error to the handler.
 */
package cn.ixritia.mmi.hongta.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.app.ht.R;

import java.util.HashMap;

@SuppressLint("ValidFragment")
public class ShareDialogFragment extends DialogFragment {
	private Handler handler;
	private static final String TAG = "ShareDialogFragment";
	private Platform weibo;
	private Platform wechat;
	
	private String text;
	private String imgPath;

	/**
	 * The handler is not stored in the arguments bundle, so a fragment remade through the
	 * no-argument constructor has a null handler and its Weibo results are only logged.
	 */
	public static ShareDialogFragment newInstance(String text, String imgPath,Handler handler) {
		ShareDialogFragment f = new ShareDialogFragment(handler);
		Bundle args = new Bundle();
		args.putString("text", text);
		args.putString("imgPath", imgPath);
		f.setArguments(args);
		return f;
	}
	/** For the framework, which makes the dialog again when its activity is recreated. */
	public ShareDialogFragment() {
	}

	public ShareDialogFragment(Handler handler){
		this.handler = handler;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Missing arguments give empty strings, but a missing key in a bundle that is present
		// still gives null.
		text = getArguments() == null ? "" : getArguments().getString("text");
		imgPath = getArguments() == null ? "" : getArguments().getString("imgPath");

		ShareSDK.initSDK(getActivity());

		// The null checks keep one platform object and one listener per fragment instance.
		if (weibo == null) {
			weibo = ShareSDK.getPlatform(getActivity(), "SinaWeibo");
			weibo.setPlatformActionListener(new PlatformActionListener() {
				private final int MSG_WHAT_SUCCESS = 1;
				private final int MSG_WHAT_FAILURE = 4;

				@Override
				public void onError(Platform platform,
						int action, Throwable t) {
					Log.w(TAG, "action = " + action);
					Log.w(TAG, t.getMessage());
					if(handler != null){
						handler.sendEmptyMessage(MSG_WHAT_FAILURE);
					}

				}

				@Override
				public void onComplete(Platform platform,
						int action,
						HashMap<String, Object> res) {
					Log.d(TAG, "action = " + action);
					JsonUtils ju = new JsonUtils();
					// The result map is converted to formatted JSON only for the debug log.
					String json = ju.format(ju.fromHashMap(res));
					Log.d(TAG, json);
					if(handler != null){
						handler.sendEmptyMessage(MSG_WHAT_SUCCESS);
					}
				}

				@Override
				public void onCancel(Platform platform,
						int action) {
					Log.w(TAG, "onCancel, action = " + action);

				}
			});
		}

		if (wechat == null) {
			wechat = ShareSDK.getPlatform(getActivity(), "WechatMoments");
			wechat.setPlatformActionListener(new PlatformActionListener() {

				@Override
				public void onError(Platform platform,
						int action, Throwable t) {
					Log.w(TAG, "action = " + action);
					Log.w(TAG, t.getMessage());

				}

				@Override
				public void onComplete(Platform platform,
						int action,
						HashMap<String, Object> res) {
					Log.d(TAG, "action = " + action);
					JsonUtils ju = new JsonUtils();
					String json = ju.format(ju.fromHashMap(res));
					Log.d(TAG, json);
				}

				@Override
				public void onCancel(Platform platform,
						int action) {
					Log.w(TAG, "onCancel, action = " + action);

				}
			});
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.share)
				.setPositiveButton(R.string.share_weibo, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
						sp.text = text;
						sp.imagePath = imgPath;
						ShareDialogFragment.this.weibo.share(sp);
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.share_wechat, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

						WechatMoments.ShareParams sp = new WechatMoments.ShareParams();
						sp.title = "";
						sp.text = text;
						// With no image path, the share falls back to a text-only post; the empty
						// title is set explicitly in both cases.
						if (StringUtil.notNullAndEmpty(imgPath)) {
							sp.imagePath = imgPath;
							sp.shareType = Platform.SHARE_IMAGE;
						} else {
							sp.shareType = Platform.SHARE_TEXT;
						}
						ShareDialogFragment.this.wechat.share(sp);
						dialog.dismiss();
					}
				}).create();
		return dialog;
	}
}
