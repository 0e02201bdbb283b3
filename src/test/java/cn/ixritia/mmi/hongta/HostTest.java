package cn.ixritia.mmi.hongta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * A test of the app as it runs on its host, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

	/**
	 * JUnit builds a new test instance per method, so each test gets a fresh Host.
	 */
	protected final Host host = new Host();

	@After
	public void resetApp() {
		Host.reset();
	}

	/** The app logged in as the seeded user, as LoginTask leaves it. */
	protected void loginAsSeededUser() {
		// The seeded account; GiftsTest expects it to be user 1.
		new cn.ixritia.mmi.hongta.task.LoginTask(null).execute("13800000000", "123456");
		host.await("login", () -> HongTaApp.userId > 0);
	}

	/** A newly registered user, logged in, so that what the test changes on the server is its own. */
	protected int loginAsNewUser() {
		try {
			// nextInt gives 0 to 89999998, so the suffix always has 8 digits and the number has
			// 11.
			String phone = "137" + (10000000 + new java.util.Random().nextInt(89999999));
			cn.ixritia.mmi.hongta.util.httputil.HttpProxy proxy = new cn.ixritia.mmi.hongta.util.httputil.HttpProxy();
			proxy.httpPostContent(cn.ixritia.mmi.hongta.util.httputil.HongtaAsyncHttpClient.getAbsoluteUrl("/user/getSmsNo?phone=" + phone));
			proxy.httpPostContent(cn.ixritia.mmi.hongta.util.httputil.HongtaAsyncHttpClient.getAbsoluteUrl(
					"/user/register?phone=" + phone + "&pwd=pw&nickname=t&smsNo=" + Host.sms(phone)));
			new cn.ixritia.mmi.hongta.task.LoginTask(null).execute(phone, "pw");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// Above 1, so the seeded user's id is not taken for this one.
		host.await("login", () -> HongTaApp.userId > 1);
		return HongTaApp.userId;
	}

	/** The text of the latest toast, a plain or a custom one. */
	protected static String latestToast() {
		android.widget.Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		// A custom toast is read from its TextView; a plain one from the shadow.
		if (toast.getView() instanceof TextView) {
			return ((TextView) toast.getView()).getText().toString();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	/** The first view under root, itself included, that passes the test. */
	protected static View find(View root, java.util.function.Predicate<View> test) {
		if (test.test(root)) {
			return root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The first view under root that shows the text. */
	protected static View withText(View root, String text) {
		// contentEquals compares by characters, so styled text matches too.
		return find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
	}

	protected static View withText(Activity activity, String text) {
		return withText(activity.getWindow().getDecorView(), text);
	}

	/** The app started from its launcher, with the main screen in front. */
	protected MainActivity startApp() {
		host.launch();
		host.await("main screen", () -> host.front() instanceof MainActivity);
		return (MainActivity) host.front();
	}

	/** Opens RayMenu on the screen in front and taps the entry. */
	protected void menu(String label) {
		Activity front = host.front();
		// RayMenu opens through the first ToggleButton on the screen.
		click(first(front.getWindow().getDecorView(), android.widget.ToggleButton.class));
		click(withText(front, label));
	}

	/** The first view of the type under root. */
	protected static <T extends View> T first(View root, Class<T> type) {
		return type.cast(find(root, type::isInstance));
	}

	/** The value of a field of the app's object, as a debugger shows it. */
	protected static Object field(Object owner, String name) throws Exception {
		java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** A finger's touch event at (x, y) on the view. */
	protected static void touch(View v, int action, float x, float y) {
		android.view.MotionEvent e = android.view.MotionEvent.obtain(android.os.SystemClock.uptimeMillis(),
				android.os.SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A finger dragged across the view at height y, from fromX to toX, in steps, 20 ms apart. */
	protected static void drag(View v, float fromX, float toX, float y, int steps) {
		long down = android.os.SystemClock.uptimeMillis();
		for (int i = 0; i <= steps; i++) {
			int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN
					: i == steps ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
			android.view.MotionEvent e = android.view.MotionEvent.obtain(down, down + 20 * i, action,
					fromX + (toX - fromX) * i / steps, y, 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/** The row the list's adapter builds for the position. */
	protected static View row(android.widget.AbsListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** Clicks a view that the list built but has not laid out. */
	protected void press(View view) {
		view.performClick();
		host.settle();
	}

	protected void click(View view) {
		// checkedPerformClick fails on a view that is not shown or not enabled; press() skips that
		// check.
		shadowOf(view).checkedPerformClick();
		host.settle();
	}
}
