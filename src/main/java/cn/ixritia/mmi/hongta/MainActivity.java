/*
 * Hosts four fragments in an endlessly swiping pager tied to a tab bar, and lays a guide overlay
 * over the screen while a stored preference asks for it. onCreate wires the tabs, then the
 * overlay, then starts ShareSDK and, five seconds later, an update check; onDestroy stops
 * ShareSDK. TabsAdapter keeps tab and page in step: a page change selects the tab at the position
 * modulo the tab count, and a tab change hands the tab index to the pager. The back key asks for
 * confirmation before finishing.
 */
package cn.ixritia.mmi.hongta;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.ixritia.mmi.hongta.pref.PreferencesManager;
import cn.ixritia.mmi.hongta.task.update.CheckUpdateTask;
import cn.ixritia.mmi.hongta.util.Log;
import cn.ixritia.mmi.hongta.views.InfiniteViewPager;

import com.app.ht.R;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {

	private RelativeLayout guideLayout;

	private TabHost mTabHost;
	private TabsAdapter mTabsAdapter;
	private InfiniteViewPager mViewPager;

	private static final String TAG = "MainActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The content view and the tabs and pager are set up before BaseActivity.onCreate runs;
		// the guide overlay is added afterwards, on top of the finished layout.
		setContentView(R.layout.activity_main);
		initTabsAndPager();
		super.onCreate(savedInstanceState);
		initGuideCover();
		ShareSDK.initSDK(this);
		versionCheck();
	}

	private void versionCheck() {
		// Runs after five seconds on a Handler created on the main thread, then starts a
		// CheckUpdateTask bound to this activity.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// execute this when the downloader must be fired
				CheckUpdateTask downloader = new CheckUpdateTask(
						MainActivity.this);
				downloader.execute();
			}
		}, 5000);
	}

	@Override
	protected void onDestroy() {
		ShareSDK.stopSDK(this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		System.gc();
		super.onPause();
	}

	@Override
	protected void onResume() {
		System.gc();
		super.onResume();
	}

	/**
	 * Adds four tabs, matching the real count of 4 given to the pager. Tabs 0 to 3 get FragmentOne
	 * to FragmentFour in that order, and the first tab is selected at the end.
	 */
	private void initTabsAndPager() {
		mTabHost = (TabHost) findViewById(R.id.tabhost);
		mTabHost.setup();
		mViewPager = (InfiniteViewPager) findViewById(R.id.pager);
		mViewPager.setBackgroundColor(getResources()
				.getColor(R.color.transparent));
		mViewPager.setRealCount(4);

		mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager);

		mTabsAdapter.addTab(
				mTabHost.newTabSpec(getString(R.string.qiye_cn)).setIndicator(
						getString(R.string.qiye_cn)), FragmentOne.class, null);

		mTabsAdapter.addTab(
				mTabHost.newTabSpec(getString(R.string.chanping_cn))
						.setIndicator(getString(R.string.chanping_cn)),
				FragmentTwo.class, null);

		mTabsAdapter.addTab(
				mTabHost.newTabSpec(getString(R.string.quanjing_cn))
						.setIndicator(getString(R.string.quanjing_cn)),
				FragmentThree.class, null);

		mTabsAdapter.addTab(
				mTabHost.newTabSpec(getString(R.string.xinwen_cn)).setIndicator(
						getString(R.string.xinwen_cn)), FragmentFour.class,
				null);

		mTabHost.setCurrentTabByTag(getString(R.string.qiye_cn));
	}

	/**
	 * The overlay is added to the first child of the content frame, the root of activity_main,
	 * which must therefore be a RelativeLayout. It is clickable, so touches stop at it instead of
	 * reaching the tabs and pager underneath.
	 */
	private void initGuideCover() {
		if (PreferencesManager.getInstance().getShowGuideState()) {
			View contentView = ((ViewGroup) findViewById(android.R.id.content))
					.getChildAt(0);
			// 蒙板
			guideLayout = new RelativeLayout(this);
			guideLayout.setBackgroundResource(R.drawable.guide_cover);
			guideLayout.setClickable(true);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			((RelativeLayout) contentView).addView(guideLayout, params);
			// 提示箭头
			TextView menuTip = new TextView(this);
			menuTip.setText("点击展开次级菜单");
			menuTip.setTextColor(Color.WHITE);
			ImageView arrow = new ImageView(this);
			arrow.setImageResource(R.drawable.guide_arrow);
			LinearLayout top = new LinearLayout(this);
			top.setGravity(Gravity.CENTER_VERTICAL);
			top.addView(menuTip);
			top.addView(arrow);
			// Fixed 74-pixel height and 80-pixel right margin; only the top margin scales with
			// PERCENT.
			RelativeLayout.LayoutParams imgLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 74);
			imgLp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			imgLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			imgLp.setMargins(0, (int) (23 * HongTaApp.PERCENT), 80, 0);
			guideLayout.addView(top, imgLp);
			// 中间图
			ImageView centerGuide = new ImageView(this);
			// Id 1 lets the text under the image anchor to it with the BELOW rule.
			centerGuide.setId(1);
			centerGuide.setImageResource(R.drawable.main_guide);
			RelativeLayout.LayoutParams mainLp = new RelativeLayout.LayoutParams(
					(int) (564 * HongTaApp.PERCENT), (int) (285 * HongTaApp.PERCENT));
			mainLp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			guideLayout.addView(centerGuide, mainLp);
			TextView mainText = new TextView(this);
			mainText.setText("左右滑动切换页面\n上下滑动查看内容");
			mainText.setTextColor(Color.WHITE);
			RelativeLayout.LayoutParams mainTextLp = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			mainTextLp.addRule(RelativeLayout.BELOW, centerGuide.getId());
			mainTextLp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			guideLayout.addView(mainText, mainTextLp);
			// 不再提示和关闭
			ImageView exit = new ImageView(this);
			exit.setImageResource(R.drawable.guide_close);
			// The close icon hides the overlay for now only; the preference stays true, so the
			// overlay returns the next time onCreate runs.
			exit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					guideLayout.setVisibility(View.GONE);
				}
			});
			TextView neverTip = new TextView(this);
			neverTip.setText("不再提示");
			neverTip.setTextColor(Color.WHITE);
			neverTip.setPadding(20, 0, 0, 0);
			// This choice also stores false, so initGuideCover skips the overlay from then on.
			neverTip.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					guideLayout.setVisibility(View.GONE);
					PreferencesManager.getInstance().setShowGuideState(false);
				}
			});
			LinearLayout bottom = new LinearLayout(this);
			bottom.setGravity(Gravity.CENTER_VERTICAL);
			bottom.addView(exit);
			bottom.addView(neverTip);
			RelativeLayout.LayoutParams bottomLp = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			bottomLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			bottomLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			bottomLp.setMargins(0, 0, 60, 30);
			guideLayout.addView(bottom, bottomLp);
		}
	}

	/**
	 * Only the positive button finishes the activity; the negative button, with no listener, just
	 * closes the dialog.
	 */
	@Override
	public void onBackPressed() {
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle("提示")
				.setMessage(String.format("确定退出%s?", getString(R.string.app_name)))
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						MainActivity.this.finish();
					}
				}).setNegativeButton("取消", null).create();
		dialog.show();
	}

	/**
	 * Helper class that connects a ViewPager with a TabHost. Each tab gets a
	 * dummy content view, while the adapter listens to changes in tabs and
	 * pages and keeps the two in sync.
	 */
	public static class TabsAdapter extends FragmentPagerAdapter implements
			TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
		private final FragmentActivity mContext;
		private final TabHost mTabHost;
		private final ViewPager mViewPager;
		/**
		 * A tab's index in this list is also its page index, modulo the list size.
		 */
		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

		/**
		 * Holds, for each tab, the fragment class and arguments that getItem instantiates.
		 */
		static final class TabInfo {
			public final String tag;
			private final Class<?> clss;
			private final Bundle args;

			TabInfo(String _tag, Class<?> _class, Bundle _args) {
				tag = _tag;
				clss = _class;
				args = _args;
			}
		}

		/**
		 * Each tab's content is an empty zero-size view, because the pager, not the TabHost, shows
		 * the pages.
		 */
		static class DummyTabFactory implements TabHost.TabContentFactory {
			private final Context mContext;

			public DummyTabFactory(Context context) {
				mContext = context;
			}

			@Override
			public View createTabContent(String tag) {
				View v = new View(mContext);
				v.setMinimumWidth(0);
				v.setMinimumHeight(0);
				return v;
			}
		}

		/**
		 * Registers itself as the tab listener, the pager adapter and the page listener, so this
		 * one object keeps both sides in sync.
		 */
		public TabsAdapter(FragmentActivity activity, TabHost tabHost,
				ViewPager pager) {
			super(activity.getSupportFragmentManager());
			mContext = activity;
			mTabHost = tabHost;
			mViewPager = pager;
			mTabHost.setOnTabChangedListener(this);
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
		}

		/**
		 * Tabs must be added in page order, since getItem picks them by index. The tag is stored
		 * once in the static tags list, and duplicates are skipped.
		 */
		public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
			tabSpec.setContent(new DummyTabFactory(mContext));
			String tag = tabSpec.getTag();
			if (!tags.contains(tag)) {
				tags.add(tag);
			}
			TabInfo info = new TabInfo(tag, clss, args);
			mTabs.add(info);
			mTabHost.addTab(tabSpec);
			notifyDataSetChanged();
		}

		/**
		 * An effectively endless pager; getItem and onPageSelected fold every position back onto
		 * the tabs.
		 */
		@Override
		public int getCount() {
			return Integer.MAX_VALUE;
		}

		/**
		 * Needs at least one tab, because the position is taken modulo the tab count. For example,
		 * position 5 with four tabs yields tab 1's class. Each call builds a new fragment from the
		 * class name and arguments.
		 */
		@Override
		public Fragment getItem(int position) {
			position = position % mTabs.size();
			TabInfo info = mTabs.get(position);
			return Fragment.instantiate(mContext, info.clss.getName(),
					info.args);
		}

		@Override
		public void onTabChanged(String tabId) {
			int position = mTabHost.getCurrentTab();
			// InfiniteViewPager turns the tab index 0-3 into the nearest page showing that tab.
			mViewPager.setCurrentItem(position);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			// A zero offset means the page sits exactly at position, so this runs when a page
			// settles rather than during a drag, and resets a FragmentOne found there.
			if (positionOffset == 0) {
				// The fragment on screen, under the tag that FragmentPagerAdapter gives it.
				Fragment f = mContext.getSupportFragmentManager().findFragmentByTag(
						"android:switcher:" + mViewPager.getId() + ":" + position);
				Log.d(TAG, "onPageScrolled : " + (f == null ? "null" : f.toString()));
				if (f instanceof FragmentOne) {
					((FragmentOne) f).resetPosition();
				}
			}
		}

		@Override
		public void onPageSelected(int position) {
			// Unfortunately when TabHost changes the current tab, it kindly
			// also takes care of putting focus on it when not in touch mode.
			// This hack tries to prevent this from pulling focus out of our
			// ViewPager.
			TabWidget widget = mTabHost.getTabWidget();
			int oldFocusability = widget.getDescendantFocusability();
			widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			// The pager is unbounded, so its position is wrapped onto the tabs.
			mTabHost.setCurrentTab(position % mTabs.size());
			// The old focusability is restored straight after the tab switch, so later focus
			// changes on the widget behave as before.
			widget.setDescendantFocusability(oldFocusability);
			Log.i(TAG, "onPageSelected, position = " + position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	/**
	 * Static, so it outlives any one MainActivity and keeps each tag only once across repeated
	 * onCreate calls.
	 */
	private static List<String> tags = new ArrayList<String>();
}
