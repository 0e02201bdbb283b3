/*
 * Shows one photo, read from a file path passed in the intent and decoded against the screen size,
 * under a top bar and a bottom caption. Tapping the image slides both bars out of view or back in,
 * and the menuShowed flag records which state they are in. The back button closes the screen. The
 * share button opens a share dialog fragment with the caption text and the photo path. A Handler
 * turns the dialog's result messages into toasts.
 */
package cn.ixritia.mmi.hongta;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixritia.mmi.hongta.cache.ImageResizer;
import cn.ixritia.mmi.hongta.util.AndroidUtil;
import cn.ixritia.mmi.hongta.util.ShareDialogFragment;

import com.app.ht.R;

public class UploadResultActivity extends FragmentActivity implements
		View.OnClickListener {

	private static final int REQUEST_SNS_SHARE = 7;
	private RelativeLayout topMenu;
	private TextView desc;
	/**
	 * Starts true because the layout shows both bars at first; each tap on the image flips it.
	 */
	private boolean menuShowed = true;
	private String activityName;

	/**
	 * Four 250 ms slides measured in the view's own height: -1 is one full height above its place
	 * and 1 one full height below. The top bar therefore leaves and returns upward, and the
	 * caption leaves and returns downward.
	 */
	class Animations {
		private final int DURATION = 250;
		Animation topDownAnimation, topUpAnimation, bottomDownAnimation,
				bottomUpAnimation;

		Animations() {
			topDownAnimation = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF,
					0, TranslateAnimation.RELATIVE_TO_SELF, -1,
					TranslateAnimation.RELATIVE_TO_SELF, 0);
			topDownAnimation.setDuration(DURATION);
			topUpAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
					0, TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, -1);
			topUpAnimation.setDuration(DURATION);
			bottomDownAnimation = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF,
					0, TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 1);
			bottomDownAnimation.setDuration(DURATION);
			bottomUpAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 
					0, TranslateAnimation.RELATIVE_TO_SELF, 0,
					TranslateAnimation.RELATIVE_TO_SELF, 1,
					TranslateAnimation.RELATIVE_TO_SELF, 0);
			bottomUpAnimation.setDuration(DURATION);
		}
	}

	/**
	 * Built once per activity and reused on every toggle, so the same Animation objects are
	 * restarted each time.
	 */
	Animations anims = new Animations();
	private ImageView imageView;
	private String mPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityName = getIntent().getStringExtra("activityName");
		setContentView(R.layout.activity_upload_result);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		topMenu = (RelativeLayout) findViewById(R.id.top_menu);
		desc = (TextView) findViewById(R.id.bottom_menu);
		String content = getIntent().getStringExtra("description");
		// Falls back to a fixed caption when the intent carries no description.
		desc.setText(content != null ? content : "照片");
		imageView = (ImageView) findViewById(R.id.imageView);
		imageView.setOnClickListener(this);

		mPath = getIntent().getStringExtra("photo_path");
		// The screen dimensions from HongTaApp are the target size for decoding; they must be set
		// before this screen opens.
		Bitmap bmp = ImageResizer.decodeSampledBitmapFromFile(mPath,
				HongTaApp.screenWidth, HongTaApp.screenHeight);
		imageView.setImageBitmap(bmp);
	}

	protected Context getContext() {
		return this;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.imageView) {
			showOrHideMenu();
		} else if (v.getId() == R.id.back) {
			finish();
		} else if (v.getId() == R.id.share) {
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			// An existing fragment tagged "dialog" is removed in the same transaction, so repeated
			// taps leave a single share dialog; addToBackStack lets Back undo the show.
			Fragment prev = getSupportFragmentManager().findFragmentByTag(
					"dialog");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);
			// For example, activity "Trip" with caption "Beach" gives "Trip : Beach".
			String text = activityName + " : " + desc.getText().toString();
			ShareDialogFragment.newInstance(text, mPath,
					new Handler() {
						@Override
						public void handleMessage(Message msg) {
							// what 1 gives the success toast and 4 the failure toast; any other
							// value is ignored. The Handler is created on the UI thread, so the
							// toasts run there.
							if(msg.what == 1) {
								AndroidUtil.ToastUtil.showCustom(getContext(), R.string.shared);
							} else if(msg.what == 4) {
								AndroidUtil.ToastUtil.show(getContext(),
										R.string.weibo_failure);
							}
						}
					}).show(ft, "dialog");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The flag is flipped first so the next tap takes the other branch; each bar gets its
	 * animation and its matching visibility together.
	 */
	private void showOrHideMenu() {
		if(menuShowed) {
			menuShowed = false;
			topMenu.startAnimation(anims.topUpAnimation);
			topMenu.setVisibility(View.GONE);
			desc.startAnimation(anims.bottomDownAnimation);
			desc.setVisibility(View.GONE);
		} else {
			menuShowed = true;
			topMenu.startAnimation(anims.topDownAnimation);
			topMenu.setVisibility(View.VISIBLE);
			desc.startAnimation(anims.bottomUpAnimation);
			desc.setVisibility(View.VISIBLE);
		}
	}
}
