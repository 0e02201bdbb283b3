package cn.ixritia.mmi.hongta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.TabHost;

import cn.ixritia.mmi.hongta.views.LazyScrollView;

import com.app.ht.R;

import err.CrashApplication;
import err.ErrorReporter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

public class RulesTest extends HostTest {

	@Test
	public void pagerStartsFarFromZeroAndTabsGoToTheNearestPage() {
		MainActivity main = startApp();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		TabHost tabs = (TabHost) main.findViewById(R.id.tabhost);
		int start = pager.getCurrentItem();
		assertEquals(0, start % 4);
		assertTrue(start > 1000);
		tabs.setCurrentTab(3);
		host.settle();
		assertEquals(start - 1, pager.getCurrentItem());
		tabs.setCurrentTab(1);
		host.settle();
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
		assertEquals("scroll bottom top ", seen.toString());
	}

	@Test
	public void uncaughtExceptionIsWrittenToTheCrashFileAndHandedOn() throws Exception {
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		AtomicReference<Throwable> handedOn = new AtomicReference<Throwable>();
		try {
			ErrorReporter.getInstance().disable();
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.set(e));
			RuntimeEnvironment.getApplication().onCreate();
			File logs = CrashApplication.getCrashReportFile().getParentFile();
			for (File old : logs.listFiles()) {
				old.delete();
			}
			Thread crashing = new Thread(() -> {
				throw new IllegalStateException("crash for the report");
			});
			crashing.start();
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
}
