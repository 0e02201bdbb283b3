/*
 * Logs crashes for the whole process by acting as the default uncaught-exception handler.
 * getInstance gives the single instance. init stores the context and installs the handler once,
 * remembering the previous default, and disable puts that previous handler back. On a crash,
 * uncaughtException writes the package, device, OS release, thread name and stack trace to the
 * report file, then passes the exception on so the previous handler still runs.
 */
package err;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes each uncaught exception to CrashApplication.getCrashReportFile(), then hands it on to
 * the handler that was in place before.
 */
public final class ErrorReporter implements Thread.UncaughtExceptionHandler {

	private static ErrorReporter sInstance;

	private Context mContext;
	private Thread.UncaughtExceptionHandler mPrevious;
	private boolean mInstalled = false;

	public static synchronized ErrorReporter getInstance() {
		if (sInstance == null) {
			sInstance = new ErrorReporter();
		}
		return sInstance;
	}

	private ErrorReporter() {
	}

	public void init(Context context) {
		// The context is replaced on every call, but the handler is swapped only while not
		// installed, so repeated calls never chain the reporter to itself.
		mContext = context;
		if (!mInstalled) {
			mPrevious = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
			mInstalled = true;
		}
	}

	public void disable() {
		if (mInstalled) {
			Thread.setDefaultUncaughtExceptionHandler(mPrevious);
			mInstalled = false;
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			File report = CrashApplication.getCrashReportFile();
			// FileWriter truncates the file, so the report holds only the latest crash.
			PrintWriter out = new PrintWriter(new FileWriter(report));
			try {
				out.println("package: " + (mContext == null ? "" : mContext.getPackageName()));
				out.println("device: " + Build.MANUFACTURER + " " + Build.MODEL);
				out.println("android: " + Build.VERSION.RELEASE);
				out.println("thread: " + thread.getName());
				ex.printStackTrace(out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// A failed write is only logged; the exception still goes on to the previous handler
			// below.
			Log.e(CrashApplication.LOG_TAG, "Could not write the crash report.", e);
		}
		if (mPrevious != null) {
			mPrevious.uncaughtException(thread, ex);
		}
	}
}
