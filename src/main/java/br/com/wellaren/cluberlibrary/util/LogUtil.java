/*
 * Thin static wrappers over android.util.Log, one per level the app uses, keeping the tag and
 * message order; the three-argument w also logs the throwable's stack trace.
 */
package br.com.wellaren.cluberlibrary.util;

import android.util.Log;

/**
 * The app's log calls, written to android.util.Log.
 */
public class LogUtil {

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
