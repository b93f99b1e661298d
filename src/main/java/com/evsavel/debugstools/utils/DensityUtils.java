/*
 * dp to px for the debug tools' windows, under the short name its callers use.
 */
package com.evsavel.debugstools.utils;

import android.content.Context;

public class DensityUtils {
    public static int a(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
