package cn.ixritia.mmi.hongta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * Does the host's part for the app under Robolectric: runs the main looper while background work
 * finishes, creates the services the app starts and hands them their intents, starts the
 * activities it starts, and fires alarms whose time has come. The replacement server of stubs/ is
 * started once, on a free loopback port, and the app's base URL is pointed at it.
 */
public class Host {

	/**
	 * Upper bound in ms for both settle and await.
	 */
	private static final long TIMEOUT_MS = 20000;

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * One instance per service class, kept in start order; later start intents for the same class
	 * go to that instance.
	 */
	private final Map<Class<?>, Service> services = new LinkedHashMap<Class<?>, Service>();

	static {
		// Starts the server before any Host is built, so the app's base URL resolves from the
		// first request.
		baseUrl();
	}

	public Host() {
		// The device's media framework reads the app's media; here each file plays for a second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// A phone's sensors, and its camera and gallery apps.
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Gives the sensor manager the accelerometer, magnetic field and orientation sensors.
		for (int type : new int[] { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ORIENTATION }) {
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
		}
		// Both photo intents resolve to a camera app, so the app finds a handler; step() answers
		// them and never starts them.
		for (Intent request : new Intent[] { new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
				new Intent(Intent.ACTION_GET_CONTENT).setType("image/*") }) {
			ResolveInfo photos = new ResolveInfo();
			photos.activityInfo = new ActivityInfo();
			photos.activityInfo.packageName = "com.android.camera";
			photos.activityInfo.name = "com.android.camera.Photos";
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(request, photos);
		}
		ContentProvider gallery = new ContentProvider() {
			@Override
			public boolean onCreate() {
				return true;
			}

			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
				// imageUri() appends the whole absolute path as one encoded segment, so the last
				// segment decodes back to the file path for DATA.
				c.addRow(new Object[] { uri.getLastPathSegment() });
				return c;
			}

			/** The media scan that Android runs on a file handed to another app. */
			@Override
			public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
				android.os.Bundle out = new android.os.Bundle();
				out.putParcelable(Intent.EXTRA_STREAM, imageUri(new File(arg)));
				return out;
			}

			@Override
			public String getType(Uri uri) {
				return "image/jpeg";
			}

			@Override
			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			@Override
			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			@Override
			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		};
		android.content.pm.ProviderInfo info = new android.content.pm.ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		gallery.attachInfo(app, info);
		// Registered under the MediaStore authority, so the app's gallery queries reach this
		// provider.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, gallery);
	}

	/** Takes or picks a photo for the activity in front, as the camera or gallery app does. */
	private void answerPhotoRequest(Intent request) {
		Activity requester = front();
		// Taken before the result is sent, so the result carries the request code the app used.
		// The request must have been started for a result.
		ShadowActivity.IntentForResult asked = shadowOf(requester).getNextStartedActivityForResult();
		File photo;
		Intent answer = new Intent();
		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(request.getAction())) {
			Uri out = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			// A file URI gives its path; any other scheme is read as imageUri() builds it, with
			// the path as the last segment.
			photo = new File("file".equals(out.getScheme()) ? out.getPath() : out.getLastPathSegment());
		} else {
			// A gallery pick always answers with the same file.
			photo = new File(app.getExternalFilesDir(null), "gallery.jpg");
			answer.setData(imageUri(photo));
		}
		try {
			// A 400x300 orange JPEG, written where the app expects the photo.
			BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics2D g = image.createGraphics();
			g.setColor(java.awt.Color.ORANGE);
			g.fillRect(0, 0, 400, 300);
			g.dispose();
			photo.getParentFile().mkdirs();
			ImageIO.write(image, "jpg", photo);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		shadowOf(requester).receiveResult(asked.intent, Activity.RESULT_OK, answer);
	}

	/** The gallery's address of a photo file. */
	private static Uri imageUri(File photo) {
		return new Uri.Builder().scheme("content").authority(MediaStore.AUTHORITY).appendPath("images")
				.appendPath(photo.getAbsolutePath()).build();
	}

	/** Creates the surface of each SurfaceView on the screen, as the window manager does. */
	private static void createSurfaces(View view) {
		if (view instanceof SurfaceView) {
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
			// Iterates a copy, so a callback that adds or removes callbacks does not break the
			// loop.
			for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
				callback.surfaceCreated(holder);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				createSurfaces(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** The replacement server's address, started outside the sandbox so that it outlives it. */
	public static synchronized String baseUrl() {
		String url = System.getProperty("hongta.baseUrl");
		if (url == null) {
			try {
				// Loaded by the system class loader and kept in a system property, so every
				// Robolectric sandbox shares one server. Port 0 lets the OS pick a free port.
				Class<?> c = ClassLoader.getSystemClassLoader().loadClass("server.HongtaServer");
				Object server = c.getConstructor(int.class).newInstance(0);
				c.getMethod("start").invoke(server);
				url = (String) c.getMethod("baseUrl").invoke(server);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			System.setProperty("hongta.baseUrl", url);
		}
		return url;
	}

	/** The SMS code that the replacement server texted to the phone. */
	public static String sms(String phone) {
		try {
			return (String) ClassLoader.getSystemClassLoader().loadClass("server.HongtaServer")
					.getMethod("smsTo", String.class).invoke(null, phone);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the app's launcher activity, as the home screen does, and returns it. */
	public Activity launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
		main.setClassName(app, info.activityInfo.name);
		Activity launched = start(main);
		settle();
		return launched;
	}

	/** The activity in front. */
	public Activity front() {
		// The last controller is the top. Finishing activities are skipped because dropFinished()
		// removes them only on the next step.
		for (int i = activities.size() - 1; i >= 0; i--) {
			Activity a = activities.get(i).get();
			if (!a.isFinishing()) {
				return a;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T front(Class<T> type) {
		Activity a = front();
		if (!type.isInstance(a)) {
			throw new AssertionError("in front: " + a + ", not " + type.getSimpleName());
		}
		return (T) a;
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> type) {
		return (T) services.get(type);
	}

	/** Runs until nothing has happened for a while. */
	public void settle() {
		// Returns after 400 ms with nothing happening, or after TIMEOUT_MS even if work keeps
		// coming, and never fails.
		long quietSince = System.currentTimeMillis();
		long end = quietSince + TIMEOUT_MS;
		while (System.currentTimeMillis() < end) {
			if (step()) {
				quietSince = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - quietSince > 400) {
				return;
			}
			pause(20);
		}
	}

	/** Runs until the condition holds, and fails when it does not in time. */
	public void await(String what, Callable<Boolean> condition) {
		// The timeout's AssertionError is not an Exception, so it passes the catch unwrapped.
		// Checked exceptions from the condition are wrapped.
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting for " + what);
				}
				step();
				pause(20);
			}
		} catch (Exception e) {
			throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
		}
	}

	/**
	 * The wall-clock time up to which the main looper was last advanced.
	 */
	private long clock = System.currentTimeMillis();

	/** One round of the host's work; true when anything happened. */
	private boolean step() {
		// Busy if the looper held pending work before this round.
		boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
		// The app's clock runs as this one does, so that its delayed work comes due.
		long now = System.currentTimeMillis();
		// Advances the looper by the real time since the last round, e.g. about 20 ms after one
		// pause.
		shadowOf(Looper.getMainLooper()).idleFor(now - clock, java.util.concurrent.TimeUnit.MILLISECONDS);
		clock = now;
		Intent intent;
		// Services are started before activities in each round.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			startService(intent);
			busy = true;
		}
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())
					|| Intent.ACTION_GET_CONTENT.equals(intent.getAction())) {
				answerPhotoRequest(intent);
			} else {
				start(intent);
			}
			busy = true;
		}
		// Written with |= so both run even when busy is already true.
		busy |= fireAlarms();
		busy |= dropFinished();
		return busy;
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Resolves the intent against the manifest, and starts the activity over the one in front. */
	public Activity start(Intent intent) {
		if (intent.getComponent() == null) {
			ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
			if (info == null) {
				return null;
			}
			intent.setClassName(app, info.activityInfo.name);
		}
		Class<? extends Activity> type;
		try {
			type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// Same order as Android: pause the old activity, set up the new one, then stop the old
		// one. One already finishing is stopped later by dropFinished().
		Activity previous = front();
		if (previous != null) {
			controller(previous).pause();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
		activities.add(controller);
		controller.setup();
		// Surfaces are created only once setup has attached the views.
		createSurfaces(controller.get().getWindow().getDecorView());
		if (previous != null && !previous.isFinishing()) {
			controller(previous).stop();
		}
		return controller.get();
	}

	private ActivityController<? extends Activity> controller(Activity activity) {
		for (ActivityController<? extends Activity> c : activities) {
			if (c.get() == activity) {
				return c;
			}
		}
		throw new IllegalStateException(activity + " was not started by the host");
	}

	/** Ends the activities that finished, and brings back the one under them. */
	private boolean dropFinished() {
		boolean any = false;
		// Walks from the top down, so removing index i does not shift the entries still to visit.
		for (int i = activities.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = activities.get(i);
			if (c.get().isFinishing()) {
				// Worked out before the removal, while the size still counts this controller.
				boolean wasFront = i == activities.size() - 1;
				activities.remove(i);
				c.pause().stop().destroy();
				Activity under = front();
				if (wasFront && under != null) {
					// Only the activity that becomes the top is brought back; removing one from
					// below changes nothing on screen.
					controller(under).restart().start().resume();
				}
				any = true;
			}
		}
		return any;
	}

	/** Presses back on the activity in front. */
	public void back() {
		front().onBackPressed();
		settle();
	}

	private void startService(Intent intent) {
		if (intent.getComponent() == null) {
			ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
			if (info == null) {
				return;
			}
			intent.setClassName(app, info.serviceInfo.name);
		}
		try {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Service.class);
			Service service = services.get(type);
			if (service == null) {
				// Created once per class; later intents only call onStartCommand on it.
				service = Robolectric.buildService(type, intent).create().get();
				services.put(type, service);
			}
			// The start id is the number of services created so far, not a per-service count.
			service.onStartCommand(intent, 0, services.size());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Fires each alarm that is due; a repeating one comes again at its next interval after now. */
	private boolean fireAlarms() {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager shadow = shadowOf(am);
		boolean any = false;
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadow.getScheduledAlarms()) {
			// RTC alarms compare with wall time, others with elapsed realtime.
			long now = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP
					? System.currentTimeMillis() : android.os.SystemClock.elapsedRealtime();
			if (alarm.triggerAtTime <= now) {
				shadow.fireAlarm(alarm);
				if (alarm.interval > 0) {
					// as Android does, the intervals missed are delivered as this one firing
					am.setRepeating(alarm.type, now - (now - alarm.triggerAtTime) % alarm.interval + alarm.interval,
							alarm.interval, alarm.operation);
				}
				any = true;
			}
		}
		return any;
	}

	/** Clears the app's singletons, which outlive Robolectric's reset of the framework. */
	public static void reset() {
		// userId 0 means logged out; the login helpers wait for it to become positive.
		HongTaApp.userId = 0;
		HongTaApp.groupId = -1;
		HongTaApp.MAC = null;
		err.ErrorReporter.getInstance().disable();
		// Nulls every non-final static reference of these classes and empties lists in place;
		// primitive statics stay as they are.
		for (Class<?> c : new Class<?>[] { cn.ixritia.mmi.hongta.pref.PreferencesManager.class,
				cn.ixritia.mmi.hongta.db.HongtaOpenHelper.class, cn.ixritia.mmi.hongta.service.NotifyManager.class,
				cn.ixritia.mmi.hongta.service.TimerManager.class, cn.ixritia.mmi.hongta.cache.CacheManager.class,
				err.CrashApplication.class, err.ErrorReporter.class, MainActivity.class }) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
						&& !f.getType().isPrimitive()) {
					f.setAccessible(true);
					try {
						Object value = f.get(null);
						if (value instanceof List) {
							((List<?>) value).clear();
						} else {
							f.set(null, null);
						}
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
	}
}
