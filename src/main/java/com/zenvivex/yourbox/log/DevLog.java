/*
 * Thin gate over android.util.Log: each method forwards to the matching Log call only while the
 * static enabled flag is true. The flag starts false, so nothing is logged until setEnabled(true),
 * and one flag governs every caller in the process.
 */
package com.zenvivex.yourbox.log;

import android.util.Log;

public class DevLog {
    /**
     * Read on every call, so toggling it affects the very next log call.
     */
    public static boolean enabled = false;

    public static void error(String tag, String msg) {
        if (enabled) {
            Log.e(tag, msg);
        }
    }

    public static void errorMessage(String message) {
        if (enabled) {
            Log.e("", message);
        }
    }

    public static void errorWithThrowable(String tag, String msg, Throwable tr) {
        if (enabled) {
            Log.e(tag, msg, tr);
        }
    }

    public static void setEnabled(boolean enabled) {
        DevLog.enabled = enabled;
    }

    public static void debug(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (enabled) {
            Log.i(tag, msg);
        }
    }

    public static void verbose(String tag, String msg) {
        if (enabled) {
            Log.v(tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        if (enabled) {
            Log.w(tag, msg);
        }
    }

    public static void warnWithThrowable(String tag, String msg, Throwable tr) {
        if (enabled) {
            Log.w(tag, msg, tr);
        }
    }
}
