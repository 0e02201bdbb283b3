/*
 * Controls crash reporting through a boolean in the default shared preferences. onCreate registers
 * this object as a preference listener, then reads the flag (default true) and either initializes
 * the ErrorReporter singleton with the stored context or logs that reporting is off. Later writes
 * through setCrashReportEnable reach onSharedPreferenceChanged, which re-initializes or disables
 * the reporter. A context must be supplied through getInstance(Context) before any preference
 * method runs.
 */
package err;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import cn.ixritia.mmi.hongta.util.FileManager;
import cn.ixritia.mmi.hongta.util.TimeUtil;

import java.io.File;

public final class CrashApplication implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Two independent lazily created singletons; the no-argument one never sets a context, so it
     * relies on mContext already set through the other.
     */
    private static CrashApplication sInstanceHasContext = null, sInstanceNoContext = null;

    /**
     * Static and shared by both instances; each getInstance(Context) call overwrites it, so the
     * most recent caller's context is used everywhere.
     */
    private static Context mContext = null;

    public static final String PREF_ENABLE_ACRA = "acra.enable";

    protected static final String LOG_TAG = "ACRA";

    public static final String RES_DIALOG_TEXT = "RES_DIALOG_TEXT";
    public static final String RES_DIALOG_ICON = "RES_DIALOG_ICON";
    public static final String RES_DIALOG_TITLE = "RES_DIALOG_TITLE";
    public static final String RES_BUTTON_CANCEL = "RES_BUTTON_CANCEL";
    public static final String RES_BUTTON_RESTART = "RES_BUTTON_RESTART";
    public static final String RES_BUTTON_REPORT = "RES_BUTTON_REPORT";
    public static final String RES_EMAIL_SUBJECT = "RES_EMAIL_SUBJECT";
    public static final String RES_EMAIL_TEXT = "RES_EMAIL_TEXT";

    public static CrashApplication getInstance(Context context) {
        if (sInstanceHasContext == null) {
            sInstanceHasContext = new CrashApplication(context);
        }
        mContext = context;
        return sInstanceHasContext;
    }

    public static CrashApplication getInstance() {
        if (sInstanceNoContext == null) {
            sInstanceNoContext = new CrashApplication();
        }
        return sInstanceNoContext;
    }

    private CrashApplication() {

    }

    private CrashApplication(Context context) {
        mContext = context;
    }

    public String[] getReportEmail() {
        return new String[] {};
    }

    public Bundle getCrashResources() {
        Bundle result = new Bundle();
        return result;
    }

    /**
     * Registration comes before the read so later flag changes are also handled. If getBoolean
     * throws, for example because a non-boolean value sits under the key, enableAcra stays true.
     */
    public void onCreate() {
        SharedPreferences prefs = getACRASharedPreferences();
        prefs.registerOnSharedPreferenceChangeListener(this);
        boolean enableAcra = true;
        try {
            // Check if Acra is disabled in the SharedPreference (default : if
            // not set : enabled).
            enableAcra = prefs.getBoolean(PREF_ENABLE_ACRA, isCrashReportEnableByDefault());
        } catch (Exception e) {
        }
        if (enableAcra) {
            initAcra();
        } else {
            Log.d(LOG_TAG, "ACRA is disabled for " + mContext.getPackageName() + ".");
        }
    }

    private void initAcra() {
        Log.d(LOG_TAG, "ACRA is enabled for " + mContext.getPackageName() + ",intializing...");
        ErrorReporter errorReporter = ErrorReporter.getInstance();
        errorReporter.init(mContext);
    }

    /**
     * Name is the current local time string plus ".txt"; creating the file is left to FileManager.
     */
    public static File getCrashReportFile() {
        return FileManager.getInstance()
                .createLogFile(TimeUtil.currentLocalTimeString() + ".txt");
    }

    public void onRestart() {

    }

    public void onCrashed(Thread thread, Throwable throwable) {

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Other keys are ignored; a true value re-runs initAcra, false disables the ErrorReporter.
        if (PREF_ENABLE_ACRA.equals(key)) {
            Boolean enableAcra = true;
            try {
                enableAcra = sharedPreferences.getBoolean(key, isCrashReportEnableByDefault());
            } catch (Exception e) {
            }
            if (enableAcra) {
                initAcra();
            } else {
                ErrorReporter.getInstance().disable();
            }
        }
    }

    /**
     * commit writes synchronously; when the value actually changes, registered listeners, such as
     * this object after onCreate, apply it.
     */
    public void setCrashReportEnable(boolean enable) {
        SharedPreferences prefs = getACRASharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREF_ENABLE_ACRA, enable);
        editor.commit();
    }

    public SharedPreferences getACRASharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public boolean isCrashReportEnableByDefault() {
        return true;
    }

}
