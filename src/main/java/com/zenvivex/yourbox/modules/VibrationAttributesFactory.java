/*
 * Hands out a new VibrationAttributes.Builder for the haptics module's vibrations on API 33 and
 * later.
 */
package com.zenvivex.yourbox.modules;

import android.os.VibrationAttributes;

public final class VibrationAttributesFactory {
    public static VibrationAttributes.Builder createBuilder() {
        return new VibrationAttributes.Builder();
    }
}
