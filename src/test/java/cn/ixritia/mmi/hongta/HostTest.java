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

	protected final Host host = new Host();

	@After
	public void resetApp() {
		Host.reset();
	}

	/** The app logged in as the seeded user, as LoginTask leaves it. */
	protected void loginAsSeededUser() {
		new cn.ixritia.mmi.hongta.task.LoginTask(null).execute("13800000000", "123456");
		host.await("login", () -> HongTaApp.userId > 0);
	}

	/** The text of the latest toast, a plain or a custom one. */
	protected static String latestToast() {
		android.widget.Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		if (toast.getView() instanceof TextView) {
			return ((TextView) toast.getView()).getText().toString();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	/** The first view under root that shows the text. */
	protected static View withText(View root, String text) {
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = withText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	protected static View withText(Activity activity, String text) {
		return withText(activity.getWindow().getDecorView(), text);
	}

	protected void click(View view) {
		shadowOf(view).checkedPerformClick();
		host.settle();
	}
}
