/*
 * Checks individual rules of the app's views, models and utilities, mostly on objects built
 * straight onto a bare activity instead of through the app's screens. The views are measured, laid
 * out, touched or drawn by hand, and each assertion uses numbers worked out from the sizes given.
 * Two tests use the host's app run: the main screen's pager, and an image download from the
 * replacement server.
 */
package cn.ixritia.mmi.hongta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.TabHost;

import cn.ixritia.mmi.hongta.cache.SimpleUrlImageCache;
import cn.ixritia.mmi.hongta.model.ActiveItemModel;
import cn.ixritia.mmi.hongta.model.ProductModel;
import cn.ixritia.mmi.hongta.model.ProductType;
import cn.ixritia.mmi.hongta.scan.util.StreamToString;
import cn.ixritia.mmi.hongta.util.MaskBitmapUtil;
import cn.ixritia.mmi.hongta.util.httputil.HongtaAsyncHttpClient;
import cn.ixritia.mmi.hongta.views.LazyScrollView;
import cn.ixritia.mmi.hongta.views.LeftCircleView;
import cn.ixritia.mmi.hongta.views.MMi3DCubeView;
import cn.ixritia.mmi.hongta.views.RedLoadingView;

import com.google.gson.Gson;

import com.app.ht.R;

import err.CrashApplication;
import err.ErrorReporter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;

public class RulesTest extends HostTest {

	@Test
	public void pagerStartsFarFromZeroAndTabsGoToTheNearestPage() {
		MainActivity main = startApp();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		TabHost tabs = (TabHost) main.findViewById(R.id.tabhost);
		int start = pager.getCurrentItem();
		// The pager starts on a page for tab 0, far enough from zero to move back as well as
		// forward.
		assertEquals(0, start % 4);
		assertTrue(start > 1000);
		tabs.setCurrentTab(3);
		host.settle();
		// From a start on tab 0, tab 3 can be shown at start + 3 or at start - 1, and the nearer
		// one, start - 1, is expected.
		assertEquals(start - 1, pager.getCurrentItem());
		tabs.setCurrentTab(1);
		host.settle();
		// Going from start - 1 to tab 1 is expected to land on start + 1, and the tab stays 1.
		assertEquals(start + 1, pager.getCurrentItem());
		assertEquals(1, tabs.getCurrentTab());
	}

	@Test
	public void lazyScrollViewTellsOnlyTheEndAsTheBottom() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		LazyScrollView scroll = new LazyScrollView(activity, null);
		LinearLayout content = new LinearLayout(activity);
		content.setMinimumHeight(2000);
		scroll.addView(content);
		activity.setContentView(scroll, new android.view.ViewGroup.LayoutParams(400, 300));
		// Nothing lays out this view, so it is measured and placed by hand at 400x300 over 2000 of
		// content, which gives a furthest scroll of 1700.
		scroll.measure(android.view.View.MeasureSpec.makeMeasureSpec(400, android.view.View.MeasureSpec.EXACTLY),
				android.view.View.MeasureSpec.makeMeasureSpec(300, android.view.View.MeasureSpec.EXACTLY));
		scroll.layout(0, 0, 400, 300);
		StringBuilder seen = new StringBuilder();
		scroll.setOnScrollListener(new LazyScrollView.OnScrollListener() {
			public void onTop() {
				seen.append("top ");
			}

			public void onScroll() {
				seen.append("scroll ");
			}

			public void onBottom() {
				seen.append("bottom ");
			}
		});
		scroll.scrollTo(0, 1000);
		scroll.scrollTo(0, 1700);
		scroll.scrollTo(0, 0);
		// Scrolling to 1000 gives a plain scroll, scrolling to 1700, the end, gives only bottom,
		// and scrolling to 0 gives top.
		assertEquals("scroll bottom top ", seen.toString());
	}

	@Test
	public void uncaughtExceptionIsWrittenToTheCrashFileAndHandedOn() throws Exception {
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		AtomicReference<Throwable> handedOn = new AtomicReference<Throwable>();
		try {
			ErrorReporter.getInstance().disable();
			// A recorder stands in as the default handler before the app's onCreate, so whatever
			// the app installs can pass the crash on to it.
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.set(e));
			RuntimeEnvironment.getApplication().onCreate();
			File logs = CrashApplication.getCrashReportFile().getParentFile();
			// Old reports are deleted so that exactly one report file, from this crash, is found
			// afterwards.
			for (File old : logs.listFiles()) {
				old.delete();
			}
			Thread crashing = new Thread(() -> {
				throw new IllegalStateException("crash for the report");
			});
			crashing.start();
			// Joining waits until the thread has died and its uncaught exception has been handled.
			crashing.join();
			assertNotNull(handedOn.get());
			File[] reports = logs.listFiles();
			assertEquals(1, reports.length);
			String report = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
			assertTrue(report.contains("IllegalStateException: crash for the report"));
			ErrorReporter.getInstance().disable();
			assertTrue(Thread.getDefaultUncaughtExceptionHandler() != ErrorReporter.getInstance());
		} finally {
			ErrorReporter.getInstance().disable();
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
	}

	@Test
	public void productNamesCubeAndWheelTakeShortNamesLayoutsOffsetsAndNoTypes() {
		Gson gson = new Gson();
		// a name shorter than five characters is shown whole
		assertEquals("玉溪", gson.fromJson("{\"productName\":\" 玉溪 \"}", ProductType.ProductSimple.class).getSimpleName());
		Activity activity = Robolectric.setupActivity(Activity.class);
		// a cube from a layout has no product, so no faces
		assertEquals(0, new MMi3DCubeView(activity, Robolectric.buildAttributeSet().build()).getChildCount());
		// each face is centred in the cube wherever the cube sits in its parent
		MMi3DCubeView cube = new MMi3DCubeView(activity, gson.fromJson("{\"width\":100,\"height\":80,\"length\":60}", ProductModel.class));
		// The cube spans 400x400, and child positions are relative to it, so a centred face has
		// its centre at 200, 200 even though the cube sits at 100, 50.
		cube.layout(100, 50, 500, 450);
		View face = cube.getChildAt(0);
		assertEquals(200, (face.getLeft() + face.getRight()) / 2);
		assertEquals(200, (face.getTop() + face.getBottom()) / 2);
		// a wheel with no product types takes a tap
		LeftCircleView wheel = new LeftCircleView(activity);
		wheel.setPercent(1);
		wheel.setChild(new ArrayList<ProductType>());
		touch(wheel, MotionEvent.ACTION_DOWN, 10, 10);
		// The test passes as long as the tap throws nothing.
		touch(wheel, MotionEvent.ACTION_UP, 10, 10);
	}

	@Test
	public void photoKeepsItsDescriptionThroughAParcel() {
		// The fields are built from JSON, so only what writeToParcel writes survives the round
		// trip.
		ActiveItemModel photo = new Gson().fromJson("{\"img\":\"i\",\"content\":\"c\",\"description\":\"秋色\",\"width\":4}", ActiveItemModel.class);
		Parcel parcel = Parcel.obtain();
		photo.writeToParcel(parcel, 0);
		// The parcel is rewound before reading, because reading starts where the write ended.
		parcel.setDataPosition(0);
		ActiveItemModel back = ActiveItemModel.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertEquals("秋色", back.description);
		assertEquals(4, back.width);
	}

	@Test
	public void longLinesAreSplitWithoutLosingTheirLastCharacter() {
		// Each character measures 10 wide whatever the font, so the split depends only on the
		// count of characters.
		Paint tenWide = new Paint() {
			@Override
			public int getTextWidths(String text, float[] widths) {
				Arrays.fill(widths, 10);
				return text.length();
			}
		};
		// the last character is the one that reaches 60 - 20
		assertEquals(Arrays.asList("abc", "d"), StreamToString.getStrings(new Vector<String>(Arrays.asList("abcd")), tenWide, 60));
	}

	@Test
	public void imageCacheLeavesAFailedDownloadAlone() throws Exception {
		SimpleUrlImageCache cache = new SimpleUrlImageCache(RuntimeEnvironment.getApplication(), R.drawable.ic_launcher);
		cache.loadBitmap(new ImageView(RuntimeEnvironment.getApplication()),
				HongtaAsyncHttpClient.getAbsoluteUrl("/missing?name=missing-image"));
		// The settle lets the failed download finish before the task list is checked.
		host.settle();
		// no task left that asks for it again and again
		assertTrue(((Collection<?>) field(cache, "taskId")).isEmpty());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void maskAndLoadingArcAreDrawnWhereTheyBelong() {
		Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		Bitmap leftHalf = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		// A default paint is opaque black, so the mask covers the left half, x 0 to 100.
		new Canvas(leftHalf).drawRect(0, 0, 100, 200, new Paint());
		Bitmap masked = MaskBitmapUtil.getMaskBitmap(photo, leftHalf, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), "", Color.BLUE);
		// Under the mask the photo's red shows; outside it the pixel is fully transparent.
		assertEquals(Color.RED, masked.getPixel(50, 10));
		assertEquals(0, Color.alpha(masked.getPixel(150, 10)));

		// the spinner of a layout draws its red arc on its circle, around (40, 40) at 29
		RedLoadingView spinner = new RedLoadingView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
		Bitmap drawn = Bitmap.createBitmap(82, 82, Bitmap.Config.ARGB_8888);
		spinner.draw(new Canvas(drawn));
		int red = 0;
		for (int x = 0; x < 82; x++) {
			for (int y = 0; y < 82; y++) {
				int c = drawn.getPixel(x, y);
				// Counts strongly red pixels, and each must lie 25 to 33 from the centre, within 4
				// of the radius of 29. At least 21 such pixels must be found, so an empty drawing
				// fails.
				if (Color.red(c) > 200 && Color.green(c) < 80 && Color.blue(c) < 80) {
					red++;
					double r = Math.hypot(x - 40, y - 40);
					assertTrue("red at " + x + "," + y, r > 25 && r < 33);
				}
			}
		}
		assertTrue(red > 20);
	}
}
