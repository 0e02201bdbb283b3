/*
 * Opens each of the main screen's four tabs on a started app and checks what it shows and where it
 * leads: the looping company pages with their video, a product's cube, a panorama scene, news
 * loaded in pages, and then the update offer and its download. The tab helper picks a tab through
 * the TabHost, lets the host settle, and then finds the page's fragment by the tag
 * FragmentPagerAdapter gives it. Gestures are bare down and up touch pairs or drags, each followed
 * by host.settle, and loading in the background is waited for with host.await. The expected texts
 * and counts match HongtaServer's seed: the company titles, the first product's description, 25
 * news items and version 1.1.
 */
package cn.ixritia.mmi.hongta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import cn.ixritia.mmi.hongta.util.httputil.HongtaAsyncHttpClient;
import cn.ixritia.mmi.hongta.views.MMi3DCubeView;
import cn.ixritia.mmi.hongta.views.NewsGallery;
import cn.ixritia.mmi.hongta.views.VertionalGallery;

import com.app.ht.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.zip.ZipFile;

public class TabsTest extends HostTest {

	/** The main screen with the tab in front, and that tab's fragment. */
	private Fragment tab(MainActivity main, int index) {
		((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(index);
		// Settling first lets the pager follow the tab before its current item is read.
		host.settle();
		// The tag is built from the pager's current item, not from the tab index, because items
		// can run past the tab count; "android:switcher:<pager id>:<position>" is the tag
		// FragmentPagerAdapter gives its fragments.
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		return main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem());
	}

	@Test
	public void companyTabLoopsTheHomePagesAndPlaysTheVideoOnPageTwo() throws Exception {
		MainActivity main = startApp();
		Fragment one = tab(main, 0);
		// Once the third column exists, all three columns have been built.
		host.await("columns", () -> main.findViewById(R.id.fragment_one_gallery2) != null);
		ViewGroup[] columns = { (ViewGroup) main.findViewById(R.id.fragment_one_gallery0),
				(ViewGroup) main.findViewById(R.id.fragment_one_gallery1),
				(ViewGroup) main.findViewById(R.id.fragment_one_gallery2) };
		for (int c = 0; c < 3; c++) {
			LinearLayout pages = (LinearLayout) columns[c].getChildAt(0);
			// Each column's first child holds eight pages.
			assertEquals(8, pages.getChildCount());
			// Column c shows title c+1 of the first seeded home page, so the three columns read
			// 红塔集团 1, 2 and 3.
			assertNotNull(withText(pages.getChildAt(1), "红塔集团 " + (c + 1)));
			// the page that closes the loop shows the first home page again
			assertNotNull(withText(pages.getChildAt(7), "红塔集团 " + (c + 1)));
			// page by page up to page 2, as a finger drags it
			for (int page = ((VertionalGallery) columns[c]).getCurrentPosition(); page > 2; page--) {
				// Scrolling to (page - 1) screen heights and then tapping lets the gallery settle
				// one page higher. Starting from position 4, it scrolls to 3 screen heights, then
				// to 2, and the loop stops at page 2.
				columns[c].scrollTo(0, (page - 1) * HongTaApp.screenHeight);
				touch(columns[c], MotionEvent.ACTION_DOWN, 10, 100);
				touch(columns[c], MotionEvent.ACTION_UP, 10, 100);
				host.settle();
			}
		}
		// The test takes a non-null mMediaPlayer field as the sign that the video on page two has
		// started.
		host.await("video", () -> field(one, "mMediaPlayer") != null);
		// stopped under another screen, the video is let go; back on page 2 it plays again
		host.start(new android.content.Intent(main, LoginActivity.class)).finish();
		host.settle();
		// Once the covering activity has closed, the fragment has released its player and cleared
		// the field.
		assertEquals(null, field(one, "mMediaPlayer"));
		// A tap on the first column, still on page two, must start playback again.
		touch(columns[0], MotionEvent.ACTION_DOWN, 10, 100);
		touch(columns[0], MotionEvent.ACTION_UP, 10, 100);
		host.await("video again", () -> field(one, "mMediaPlayer") != null);
	}


	@Test
	public void productTabOpensTheCubeOfTheProduct() throws Exception {
		MainActivity main = startApp();
		Fragment two = tab(main, 1);
		// The product view is built only after the catalogue loads, so the test waits for the
		// field before clicking it.
		host.await("products", () -> field(two, "product") != null);
		click((View) field(two, "product"));
		CubeTestActivity cube = host.front(CubeTestActivity.class);
		host.await("cube", () -> first(cube.getWindow().getDecorView(), MMi3DCubeView.class) != null);
		// The text is the first seeded product's description: its name 红塔山经典 followed by ，醇和细腻。
		assertNotNull(withText(cube, "红塔山经典，醇和细腻。"));
	}

	@Test
	public void panoramaTabOpensTheScene() {
		MainActivity main = startApp();
		View scenes = tab(main, 2).getView();
		// The scene_9 view is expected to load /3D/10.html, one number higher than the digit in
		// its id; the server answers any /3D/ path with a small page.
		click(scenes.findViewById(R.id.scene_9));
		OutDoorSceneActivity scene = host.front(OutDoorSceneActivity.class);
		WebView web = first(scene.getWindow().getDecorView(), WebView.class);
		assertEquals(HongtaAsyncHttpClient.getAbsoluteUrl("/3D/10.html"), shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void newsTabShowsTextAndPagesByTwenty() {
		MainActivity main = startApp();
		tab(main, 3);
		host.await("news", () -> first(main.getWindow().getDecorView(), NewsGallery.class) != null);
		NewsGallery gallery = first(main.getWindow().getDecorView(), NewsGallery.class);
		LinearLayout items = (LinearLayout) main.findViewById(R.id.news_container);
		// The first load shows 20 of the 25 seeded news items.
		host.await("first page", () -> items.getChildCount() == 20);
		assertEquals("新闻1", ((TextView) main.findViewById(R.id.news_title)).getText().toString());
		View text = main.findViewById(R.id.news_text);
		// A tap with no movement hides the article text, and a second tap shows it again.
		touch(gallery, MotionEvent.ACTION_DOWN, 10, 100);
		touch(gallery, MotionEvent.ACTION_UP, 10, 100);
		assertEquals(View.GONE, text.getVisibility());
		touch(gallery, MotionEvent.ACTION_DOWN, 10, 100);
		touch(gallery, MotionEvent.ACTION_UP, 10, 100);
		assertEquals(View.VISIBLE, text.getVisibility());
		// Twenty upward swipes reach the end of the loaded list, which starts the next load.
		for (int i = 0; i < 20; i++) {
			swipeUp(gallery);
		}
		// The second load adds the remaining 5 items, making 25 in all.
		host.await("second page", () -> items.getChildCount() == 25);
		for (int i = 0; i < 6; i++) {
			swipeUp(gallery);
		}
		// Six more swipes go past the last item, and the app reports in a toast that there is no
		// more news.
		assertEquals("没有更多新闻了!", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Sends a down event 10 pixels above the bottom of the screen and an up event at y = 10, with
	 * no moves in between, as one fast upward swipe, and then settles.
	 */
	private void swipeUp(View gallery) {
		touch(gallery, MotionEvent.ACTION_DOWN, 10, HongTaApp.screenHeight - 10);
		touch(gallery, MotionEvent.ACTION_UP, 10, 10);
		host.settle();
	}

	@Test
	public void updateCheckOffersTheNewVersionAndDownloadsIt() throws Exception {
		// Deleting the file first means a copy left by an earlier run cannot satisfy the download
		// wait.
		File apk = new File("/mnt/sdcard/temp.apk");
		apk.delete();
		startApp();
		// LATEST_VERSION_CODE 2 makes the server's versionName "1." + 1 = 1.1, which the offer's
		// message must contain; checking the message also passes over any earlier dialog.
		host.await("update offered", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("1.1"));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.await("download", apk::isFile);
		// The server's apk is a zip holding a single AndroidManifest.xml entry, so finding that
		// entry shows the file is the archive that was served.
		assertNotNull(new ZipFile(apk).getEntry("AndroidManifest.xml"));
	}
}
