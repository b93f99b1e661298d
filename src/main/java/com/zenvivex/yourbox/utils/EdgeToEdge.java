/*
 * Window-bar helpers of the edge-to-edge layer (EdgeToEdgeImpl styles the bars with
 * SystemBarStyle). setStatusBarVisible shows or hides the status bar of an activity's window; a
 * hidden bar comes back for a moment when the user swipes from the edge.
 */
package com.zenvivex.yourbox.utils;

import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public final class EdgeToEdge {

    public static void setStatusBarVisible(AppCompatActivity activity, boolean visible) {
        Window window = activity.getWindow();
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        if (visible) {
            controller.show(WindowInsetsCompat.Type.statusBars());
        } else {
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsetsCompat.Type.statusBars());
        }
    }
}
