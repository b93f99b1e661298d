/*
 * Screen helpers for the debug tools.
 */
package com.evsavel.debugstools.utils;

import android.content.Context;
import android.widget.Toast;

public class UIHelperUtil {
    /** Shows a short message. */
    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** The navigation bar's height in px, or 0 when the system has none. */
    public static int getNavigationBarHeight(Context context) {
        int id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
