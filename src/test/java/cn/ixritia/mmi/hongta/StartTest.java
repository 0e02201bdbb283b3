package cn.ixritia.mmi.hongta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.ixritia.mmi.hongta.db.HongtaOpenHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private final Host host = new Host();

	@After
	public void tearDown() {
		Host.reset();
	}

	@Test
	public void appStartStoresInitAndOpensMain() {
		Activity first = host.launch();
		host.await("main screen", () -> host.front() instanceof MainActivity);
		assertTrue(first instanceof WelcomeActivity);
		assertEquals(5, HongTaApp.qrPointsGain);
		assertEquals(3, HongtaOpenHelper.getInstance(first).getHomePages().size());
	}
}
