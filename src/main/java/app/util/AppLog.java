/*
 * Every method forwards to one android.util.Log level: one-argument forms log under TAG,
 * two-argument forms under the caller's tag. The synonyms differ only in name. debug, d, log,
 * print, event and the tag-taking debug forms write debug; e and error write errors; i, info and
 * infoTag write info; w and warn write warnings; v and verbose write verbose.
 */
package app.util;

import android.util.Log;

/**
 * The app's logger over android.util.Log; each name the code calls it by is one line.
 */
public final class AppLog {

    /**
     * The tag for every one-argument method; changing it changes where all those lines are filed.
     */
    public static final String TAG = "CarDVR";

    public static void debug(String msg) { Log.d(TAG, msg); }
    public static void debug(String tag, String msg) { Log.d(tag, msg); }
    public static void d(String msg) { Log.d(TAG, msg); }
    public static void d(String tag, String msg) { Log.d(tag, msg); }
    public static void log(String msg) { Log.d(TAG, msg); }
    public static void print(String msg) { Log.d(TAG, msg); }
    public static void event(String msg) { Log.d(TAG, msg); }
    public static void logTag(String tag, String msg) { Log.d(tag, msg); }
    public static void logWithTag(String tag, String msg) { Log.d(tag, msg); }
    public static void traceTag(String tag, String msg) { Log.d(tag, msg); }
    public static void debugWithTag(String tag, String msg) { Log.d(tag, msg); }
    public static void e(String msg) { Log.e(TAG, msg); }
    public static void e(String tag, String msg) { Log.e(tag, msg); }
    public static void error(String msg) { Log.e(TAG, msg); }
    public static void i(String msg) { Log.i(TAG, msg); }
    public static void i(String tag, String msg) { Log.i(tag, msg); }
    public static void info(String msg) { Log.i(TAG, msg); }
    public static void infoTag(String tag, String msg) { Log.i(tag, msg); }
    public static void w(String msg) { Log.w(TAG, msg); }
    public static void w(String tag, String msg) { Log.w(tag, msg); }
    public static void warn(String tag, String msg) { Log.w(tag, msg); }
    public static void v(String msg) { Log.v(TAG, msg); }
    public static void verbose(String msg) { Log.v(TAG, msg); }
}
