/*
 * Records and checks the user's privacy consent as a string under a fixed key through SpUtils, and
 * adds a manufacturer check and debug logging under one shared tag.
 */
package com.zenvivex.yourbox.utils;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

public class PrivacyUtils {
    public static final String LOG_TAG = "PrivacyLog";
    public static final String AGREE_KEY = "PrivacyAgreeKey";
    public static final String AGREED_VALUE = "1";

    public static boolean isHuaweiOrVivo() {
        String manufacturer = Build.MANUFACTURER;
        // A null or empty manufacturer counts as neither brand.
        if (TextUtils.isEmpty(manufacturer)) {
            return false;
        }
        return "huawei".equalsIgnoreCase(manufacturer) || "vivo".equalsIgnoreCase(manufacturer);
    }

    public static boolean isPrivacyAgreed() {
        // Consent holds only for the exact value "1"; a missing key defaults to empty and reads as
        // not agreed.
        return AGREED_VALUE.equals(SpUtils.getString(AGREE_KEY, ""));
    }

    public static void logPrivacy(String message) {
        Log.d(LOG_TAG, message);
    }

    public static void markPrivacyAgreed() {
        SpUtils.putString(AGREE_KEY, AGREED_VALUE);
    }
}
