/*
 * Thin wrappers over android.util.Log that write only while the shared static enabled flag is
 * true, so every call does nothing by default.
 */
package com.evsavel.ext.log;

import android.util.Log;

public class DevLog {
    /**
     * Public and static, so it can be set directly or through setEnabled, and one value governs
     * every method and every caller in the process.
     */
    public static boolean enabled = false;

    public static void setEnabled(boolean enabled) {
        DevLog.enabled = enabled;
    }

    public static void logDebug(String tag, String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }

    public static void logErrorMessage(String message) {
        if (enabled) {
            // Same as logError, but with a fixed tag for callers that have none.
            Log.e("", message);
        }
    }

    public static void logError(String tag, String message) {
        if (enabled) {
            Log.e(tag, message);
        }
    }

    public static void logErrorWithThrowable(String tag, String message, Throwable throwable) {
        if (enabled) {
            Log.e(tag, message, throwable);
        }
    }

    public static void logInfo(String tag, String message) {
        if (enabled) {
            Log.i(tag, message);
        }
    }

    public static void logVerbose(String tag, String message) {
        if (enabled) {
            Log.v(tag, message);
        }
    }

    public static void logWarning(String tag, String message) {
        if (enabled) {
            Log.w(tag, message);
        }
    }

    public static void logWarningWithThrowable(String tag, String message, Throwable throwable) {
        if (enabled) {
            Log.w(tag, message, throwable);
        }
    }
}
