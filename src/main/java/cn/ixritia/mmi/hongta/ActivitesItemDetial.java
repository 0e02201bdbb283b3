/*
 * Full-screen swipe viewer for a list of ActiveItemModel images passed in the intent, with a
 * caption bar that shows each item's content text, or "照片" when that text is empty. Pages are
 * fragments built from each model's img URL, and they share one ImageFetcher owned here, whose
 * work is paused, flushed and closed along with the activity's lifecycle. A tap handler slides the
 * top menu and the caption out or back in. share() hands the current image's locally cached file
 * and the caption text to a ShareDialogFragment.
 */
package cn.ixritia.mmi.hongta;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixritia.mmi.hongta.cache.ImageCache;
import cn.ixritia.mmi.hongta.cache.ImageFetcher;
import cn.ixritia.mmi.hongta.model.ActiveItemModel;
import cn.ixritia.mmi.hongta.util.AndroidUtil;
import cn.ixritia.mmi.hongta.util.ShareDialogFragment;
import cn.ixritia.mmi.hongta.util.StringUtil;

import com.app.ht.R;

import java.io.File;
import java.util.ArrayList;

public class ActivitesItemDetial extends FragmentActivity implements
		View.OnClickListener {

	private static final int REQUEST_SNS_SHARE = 7;
	private ViewPager mPager;
	private ImagePagerAdapter mAdapter;
	private RelativeLayout topMenu;
	private TextView desc;
	private static final String IMAGE_CACHE_DIR = "images";
	private ImageFetcher mImageFetcher;
	private ArrayList<ActiveItemModel> data;
	/**
	 * Tracks whether the top menu and caption are on screen; it starts true to match the layout
	 * and onClick flips it.
	 */
	private boolean menuShowed = true;
	private String activityName;
	private Animations anims = new Animations();

	/**
	 * RELATIVE_TO_SELF values are fractions of the view's own size, so y from -1 to 0 slides a bar
	 * down from one full height above, and 0 to 1 slides it down out of sight by its own height;
	 * all four animations last 250 ms.
	 */
	class Animations {
		final private int DURATION = 250;
		Animation topDownAnimation;
		Animation topUpAnimation;
		Animation bottomDownAnimation;
		Animation bottomUpAnimation;

		Animations() {
			topDownAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0, // 动画加载前所在位置x坐标位移
					Animation.RELATIVE_TO_SELF, 0, // 动画加载后所在位置x坐标位移
					Animation.RELATIVE_TO_SELF, -1f, // 动画加载前所在位置y坐标位移
					Animation.RELATIVE_TO_SELF, 0);
			topDownAnimation.setDuration(DURATION);

			topUpAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
					0,// 动画加载前所在位置x坐标位移
					Animation.RELATIVE_TO_SELF, 0, // 动画加载后所在位置x坐标位移
					Animation.RELATIVE_TO_SELF, 0, // 动画加载前所在位置y坐标位移
					Animation.RELATIVE_TO_SELF, -1);
			topUpAnimation.setDuration(DURATION);

			bottomDownAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0, // 动画加载前所在位置x坐标位移
					Animation.RELATIVE_TO_SELF, 0, // 动画加载后所在位置x坐标位移
					Animation.RELATIVE_TO_SELF, 0, // 动画加载前所在位置y坐标位移
					Animation.RELATIVE_TO_SELF, 1);
			bottomDownAnimation.setDuration(DURATION);

			bottomUpAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0, // 动画加载前所在位置x坐标位移
					Animation.RELATIVE_TO_SELF, 0, // 动画加载后所在位置x坐标位移
					Animation.RELATIVE_TO_SELF, 1, // 动画加载前所在位置y坐标位移
					Animation.RELATIVE_TO_SELF, 0);
			bottomUpAnimation.setDuration(DURATION);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityName = getIntent().getStringExtra("activityName");
		// 初始化ImageFetcher
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				this, IMAGE_CACHE_DIR);
		cacheParams.setMemCacheSizePercent(this, 0.12f); // Set memory cache to
															// 12% of app memory

		mImageFetcher = new ImageFetcher(this, HongTaApp.screenWidth,
				HongTaApp.screenHeight);
		mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
		mImageFetcher.setImageFadeIn(false);
		setContentView(R.layout.item_detial);

		topMenu = (RelativeLayout) findViewById(R.id.top_menu);
		desc = (TextView) findViewById(R.id.bottom_menu);
		// data is null when the extra is absent; the adapter then reports zero pages.
		data = this.getIntent().getParcelableArrayListExtra("data");
		if (data != null && data.size() > 0) {
			// The page listener is not attached yet, so the first caption is set by hand here.
			onPageSelected(0);
		}
		mAdapter = new ImagePagerAdapter(this.getSupportFragmentManager(),
				data == null ? 0 : data.size());
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mPager.setOffscreenPageLimit(1);
		// Forwards swipes to the private onPageSelected so the caption follows the visible page.
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				ActivitesItemDetial.this.onPageSelected(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// 默认选中第一个
		mPager.setCurrentItem(0, false);
		// Posted so the jump runs after this method, once the pager has its adapter; for example
		// current 3 opens on the fourth item without animation, and a missing extra gives 0.
		mPager.post(new Runnable() {

			@Override
			public void run() {
				int current = ActivitesItemDetial.this.getIntent()
						.getIntExtra("current", 0);
				mPager.setCurrentItem(current, false);
			}
		});
	}

	private void onPageSelected(int position) {
		// position must be inside data; callers pass only pager positions, or 0 after the size
		// check above.
		ActiveItemModel model = data.get(position);
		desc.setText(StringUtil.notNullAndEmpty(model.content) ? model.content
				: "照片");
	}

	@Override
	public void onResume() {
		super.onResume();
		// exitTasksEarly is cleared here and set again in onPause, so fetcher work follows whether
		// the activity is in the foreground.
		mImageFetcher.setExitTasksEarly(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mImageFetcher.setExitTasksEarly(true);
		// The cache is flushed on every pause, not only when the activity is destroyed.
		mImageFetcher.flushCache();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The cache is closed last, so the fetcher must not be used after this point.
		mImageFetcher.closeCache();
	}

	/**
	 * Public accessor so code that holds this activity can reuse the one fetcher instead of
	 * building its own.
	 */
	public ImageFetcher getImageFetcher() {
		return mImageFetcher;
	}

	@Override
	public void onClick(View v) {
		// Each view starts its animation before being set GONE; Android keeps drawing a child
		// while an animation is attached, so the slide-out still plays and the view vanishes when
		// it ends.
		if (menuShowed) {
			// 显示的,所以隐藏,执行动画
			menuShowed = false;
			topMenu.startAnimation(anims.topUpAnimation);
			topMenu.setVisibility(View.GONE);
			desc.startAnimation(anims.bottomDownAnimation);
			desc.setVisibility(View.GONE);
		} else {
			// 没有显示,所以现在显示
			menuShowed = true;
			topMenu.startAnimation(anims.topDownAnimation);
			topMenu.setVisibility(View.VISIBLE);
			desc.startAnimation(anims.bottomUpAnimation);
			desc.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns the activity itself; inside the anonymous Handler below, this would be the Handler,
	 * so the toasts go through this helper.
	 */
	private Context getContext() {
		return this;
	}

	public void back(View v) {
		this.finish();
	}

	public void share(View v) {
		if (data == null || data.isEmpty()) {
			return;
		}
		int index = mPager.getCurrentItem();
		ActiveItemModel model = data.get(index);
		// Only an image the fetcher has already saved locally can be shared; otherwise a toast
		// says the image has not finished loading.
		String path = mImageFetcher.getLocalPathFromUrl(model.img);
		File f = new File(path);
		if (f.exists() && f.isFile()) {
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			// Any existing dialog tagged "dialog" is removed in the same transaction, so only one
			// share dialog shows, and addToBackStack lets Back undo it.
			Fragment prev = getSupportFragmentManager().findFragmentByTag(
					"dialog");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);
			// For example, activityName "春游" and caption "照片" give "春游 : 照片"; a missing
			// activityName extra is concatenated as "null".
			String text = activityName + " : " + desc.getText().toString();
			ShareDialogFragment shareDialogFragment = ShareDialogFragment
					.newInstance(text, f.getAbsolutePath(), new Handler() {
						@Override
						public void handleMessage(Message msg) {
							// Message code 1 shows the shared toast, 4 shows the failure toast,
							// and any other code is ignored.
							if (msg.what == 1) {
								AndroidUtil.ToastUtil.showCustom(getContext(),
										R.string.shared);
							} else if (msg.what == 4) {
								AndroidUtil.ToastUtil.show(getContext(),
										R.string.weibo_failure);
							}
						}
					});
			shareDialogFragment.show(ft, "dialog");
		} else {
			AndroidUtil.ToastUtil.show(getContext(), "图片未加载完成，无法分享");
		}
	}

	private class ImagePagerAdapter extends FragmentStatePagerAdapter {
		/**
		 * The page count is fixed at construction, so later changes to data are not reflected.
		 */
		private final int mSize;

		public ImagePagerAdapter(FragmentManager fm, int size) {
			super(fm);
			mSize = size;
		}

		@Override
		public int getCount() {
			return mSize;
		}

		@Override
		public Fragment getItem(int position) {
			// Fragments are created on demand and may be dropped and rebuilt; with an offscreen
			// limit of 1, only one neighbour on each side is kept alive.
			return ImageDetailFragment.newInstance(data.get(position).img);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
