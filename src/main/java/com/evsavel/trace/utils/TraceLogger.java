/*
 * Thin switchable front for android.util.Log. Each method forwards tag and message at its own
 * level, but only while the shared static enabled flag is true. The flag is public and
 * process-wide, so one setEnabled(false) silences every caller until it is set back.
 */
package com.evsavel.trace.utils;

import android.util.Log;

import androidx.annotation.Nullable;

public class TraceLogger {

    // Members
    public static boolean enabled = true;


    // Public actions
    public static void setEnabled(boolean enabled) {
        TraceLogger.enabled = enabled;
    }

    public static void debug(String TAG, String message) {
        if (enabled) {
            Log.d(TAG, message);
        }
    }

    public static void info(String TAG, String message) {
        if (enabled) {
            Log.i(TAG, message);
        }
    }

    public static void warn(String TAG, String message) {
        if (enabled) {
            Log.w(TAG, message);
        }
    }

    public static void error(String TAG, String message) {
        if (enabled) {
            Log.e(TAG, message);
        }
    }

    public static void errorWithCause(String TAG, String message, @Nullable Throwable cause) {
        if (enabled) {
            // Picks the two-argument overload when there is no cause, so a stack trace is logged
            // only when one exists.
            if (cause == null) {
                Log.e(TAG, message);
            } else {
                Log.e(TAG, message, cause);
            }
        }
    }



    public static void logThrowable(String TAG, Throwable e) {
        if (enabled) {
            // Only the throwable's message is logged, not its stack trace; a throwable created
            // without a message logs "null".
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
    }

}
