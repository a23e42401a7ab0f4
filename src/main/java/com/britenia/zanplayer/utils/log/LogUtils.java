/*
 * Thin wrappers over android.util.Log, one per level. The one-argument forms log with an empty
 * tag, and the Throwable forms log the full stack trace as the message.
 */
package com.britenia.zanplayer.utils.log;

import android.util.Log;

public final class LogUtils {

    public static void debug(String msg) {
        Log.d("", msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String msg) {
        Log.e("", msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * Log.getStackTraceString turns the throwable and its causes into a single message string.
     */
    public static void error(String tag, Throwable tr) {
        Log.e(tag, Log.getStackTraceString(tr));
    }

    public static void error(Throwable tr) {
        Log.e("", Log.getStackTraceString(tr));
    }

    public static void info(String msg) {
        Log.i("", msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void verbose(String msg) {
        Log.v("", msg);
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void warn(String msg) {
        Log.w("", msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }
}
