/*
 * Holds one app-wide requested orientation in a static field. The lock methods set it, and
 * applyRequestedOrientation passes it to an activity on that activity's UI thread. Changing the
 * field affects no activity until applyRequestedOrientation is called.
 */
package com.zenvivex.yourbox.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;

public final class OrientationHelper {

    /**
     * Starts unspecified, leaving the choice to the system; only the portrait value makes
     * isPortraitLocked true.
     */
    public static int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    public static void applyRequestedOrientation(Activity activity) {
        if (activity == null) {
            return;
        }
        // The lambda reads the field when it runs, so a change made before the UI thread runs it
        // takes effect.
        activity.runOnUiThread(() -> activity.setRequestedOrientation(requestedOrientation));
    }

    public static boolean isPortraitLocked() {
        return requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    public static void lockReverseLandscape() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
    }

    public static void lockPortrait() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    public static void unlockOrientation() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }
}
