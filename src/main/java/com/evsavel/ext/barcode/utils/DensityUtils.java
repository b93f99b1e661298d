/*
 * Converts density-independent pixels to pixels for the scanner's layout.
 */
package com.evsavel.ext.barcode.utils;

import android.content.Context;

public final class DensityUtils {
    private DensityUtils() {
    }

    public static int dp2px(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
