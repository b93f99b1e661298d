/*
 * dp to px for the debug tools' windows.
 */
package com.evsavel.debugstools.utils;

import android.content.Context;

public class DensityUtils {
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
