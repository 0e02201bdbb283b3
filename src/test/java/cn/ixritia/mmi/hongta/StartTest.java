/*
 * Drives the app's start-up from launch: the splash screen, the settings stored from the first
 * server reply, auto-login, the saved start image, the message poll with its notification and
 * alarm, and the main screen's tabs, guide, menu and exit dialog. Each test launches or restarts
 * the app through host, waits with host.await for a condition that background work makes true,
 * then checks activities, preferences, the database helper or Robolectric shadows. The expected
 * numbers match the seed in HongtaServer: scan points 5, open-day points 2, three home pages, the
 * demo login, and a placeholder image 120 pixels wide.
 */
package cn.ixritia.mmi.hongta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import cn.ixritia.mmi.hongta.db.HongtaOpenHelper;
import cn.ixritia.mmi.hongta.pref.PreferencesManager;
import cn.ixritia.mmi.hongta.service.HongTaService;

import com.app.ht.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

public class StartTest extends HostTest {

	@Test
	public void appStartShowsSplashStoresInitAndOpensMain() {
		Activity welcome = host.launch();
		assertTrue(welcome instanceof WelcomeActivity);
		assertNotNull(((ImageView) welcome.findViewById(R.id.welcome_img)).getDrawable());
		// The splash screen hands over to MainActivity by itself, so the test waits for that
		// rather than checking straight away.
		host.await("main screen", () -> host.front() instanceof MainActivity);
		// 5 and 2 equal HongtaServer's SCAN_POINTS and OPEN_DAY_POINTS, which it sends as
		// qrCodeIntegral and openDayIntegral; 3 is the number of home pages it seeds.
		assertEquals(5, HongTaApp.qrPointsGain);
		assertEquals(2, PreferencesManager.getInstance().getOpenPointsGain());
		assertEquals(3, HongtaOpenHelper.getInstance(welcome).getHomePages().size());
	}

	@Test
	public void autoLoginWithStoredPhoneAndPassword() {
		// This phone and password are the seeded demo account, the first user added to an empty
		// map and so given id 1, which the login wait below expects.
		PreferencesManager.getInstance(RuntimeEnvironment.getApplication()).saveUserLogin("13800000000", "123456");
		// Running onCreate again makes the application act on the stored login as it would on a
		// fresh start.
		RuntimeEnvironment.getApplication().onCreate();
		// the password goes to the app's own service alone
		assertEquals(HongTaService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getComponent().getClassName());
		host.await("login", () -> HongTaApp.userId == 1);
		assertNotNull(host.service(HongTaService.class));
	}

	@Test
	public void startImageIsSavedAndShownOnTheNextStart() {
		host.launch();
		// The start image is fetched after launch, so the test waits until its path has been
		// stored before it checks the file.
		host.await("start image", () -> PreferencesManager.getInstance().getImagePath() != null);
		File saved = new File(PreferencesManager.getInstance().getImagePath());
		assertTrue(saved.isFile());
		// The second launch must show the saved file: 120 is the width of the 120 by 90
		// placeholder PNG that the server draws for any image name.
		ImageView next = (ImageView) host.launch().findViewById(R.id.welcome_img);
		assertTrue(next.getDrawable() instanceof BitmapDrawable);
		assertEquals(120, ((BitmapDrawable) next.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void messagePollStoresMessagesAndNotifies() {
		Activity welcome = host.launch();
		NotificationManager nm = (NotificationManager) welcome.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification is expected, however many messages the poll brings.
		host.await("notification", () -> shadowOf(nm).getAllNotifications().size() == 1);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		List<?> rows = HongtaOpenHelper.getInstance(welcome).getMSG();
		assertTrue(rows.size() > 0);
		// The ticker carries the number of stored message rows; for example, two rows give 有2新消息.
		assertEquals("有" + rows.size() + "新消息", n.tickerText);
		// the poll repeats every pollTime minutes
		AlarmManager am = (AlarmManager) welcome.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm poll = shadowOf(am).getScheduledAlarms().get(0);
		// The interval is in milliseconds, so a pollTimeIntervalMinute of 5 would give 5 * 60 *
		// 1000 = 300000.
		assertEquals(HongTaApp.pollTimeIntervalMinute * 60 * 1000L, poll.getIntervalMs());
		// The first poll is scheduled later than now, not at once.
		assertTrue(poll.getTriggerAtMs() > System.currentTimeMillis());
		// Replaying the notification's saved content intent must bring MessageCenter to the front.
		host.start(shadowOf(n.contentIntent).getSavedIntent());
		assertTrue(host.front() instanceof MessageCenter);
	}

	@Test
	public void mainScreenTabsGuideMenuAndExit() {
		host.launch();
		MainActivity main = host.front(MainActivity.class);
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		TabHost tabs = (TabHost) main.findViewById(R.id.tabhost);
		// Scrolling left from the first page is expected to wrap round to the last tab, index 3;
		// the pager has more items than tabs, so an item maps to a tab modulo 4, as the next check
		// shows.
		pager.arrowScroll(View.FOCUS_LEFT);
		host.settle();
		assertEquals(3, tabs.getCurrentTab());
		tabs.setCurrentTab(1);
		host.settle();
		assertEquals(1, pager.getCurrentItem() % 4);

		// The guide's 不再提示 button must switch the show-guide preference off.
		click(withText(main, "不再提示"));
		assertFalse(PreferencesManager.getInstance().getShowGuideState());

		// each finger swipe from right to left moves on one tab
		for (int tab = 2; tab <= 3; tab++) {
			// Each drag runs from 10 pixels inside the right edge to x = 10, at half the pager's
			// height.
			drag(pager, pager.getWidth() - 10, 10, pager.getHeight() / 2, 10);
			host.settle();
			assertEquals(tab, tabs.getCurrentTab());
		}

		// Choosing the options-menu item with the geren_cn label is expected to open
		// LoginActivity.
		menu(main.getString(R.string.geren_cn));
		assertTrue(host.front() instanceof LoginActivity);

		// Closing LoginActivity first puts MainActivity back in front, so the back press reaches
		// it and raises the exit dialog.
		host.front().finish();
		host.settle();
		host.back();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming the exit dialog must leave MainActivity finishing.
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertTrue(main.isFinishing());
	}
}
