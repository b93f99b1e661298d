/*
 * Stand-in for the vibrator hardware's description, which a device's vibrator service gives and
 * Robolectric leaves empty: the primitives that a test declares supported through ShadowVibrator,
 * with their durations, so that arePrimitivesSupported answers as on such a device.
 */
package com.zenvivex.yourbox.host;

import android.hardware.vibrator.IVibrator;
import android.os.VibratorInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemVibrator;

@Implements(className = "android.os.SystemVibrator", isInAndroidSdk = false)
public class ShadowVibratorInfo extends ShadowSystemVibrator {
    @Implementation
    protected VibratorInfo getInfo() {
        VibratorInfo.Builder info = new VibratorInfo.Builder(-1).setCapabilities(IVibrator.CAP_COMPOSE_EFFECTS);
        for (int primitive : supportedPrimitives) {
            info.setSupportedPrimitive(primitive, primitiveidsToDurationMillis.get(primitive));
        }
        return info.build();
    }
}
