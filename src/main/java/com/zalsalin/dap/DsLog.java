package com.zalsalin.dap;

import android.util.Log;

public class DsLog {
    // Debug output is only written when level is 3 or lower
    static public int level = 4;

    /**
     * Formatting runs only when output is on. With the default level of 4, both methods write
     * nothing.
     */
    static public void debug(String tag, String format, Object... args) {
        if (level <= 3) {
            Log.d(tag,String.format(format, args));
        }
    }

    static public void debugWithThrowable(String tag,Throwable throwable, String format, Object... args) {
        if (level <= 3) {
            Log.d(tag,String.format(format, args),throwable);
        }
    }
}
