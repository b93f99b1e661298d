/*
 * Reads and writes string and int settings in one SharedPreferences file named by PREF_NAME. The
 * file is opened from NavigationApplication.instance on first use and cached in a static field. Writes
 * use commit, so each put or remove blocks until the value is stored.
 */
package com.zenvivex.yourbox.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.reactnativenavigation.NavigationApplication;

public class SpUtils {

    public final static String PREF_NAME = "predishes_config";
    public static SharedPreferences preferences;

    public static void putString(String key, String value) {
        getPreferences().edit()
                .putString(key, value)
                .commit();
    }

    public static String getString(String key, String defValue) {
        try {
            // An empty stored string is treated like a missing one: both return defValue, so ""
            // can never be read back.
            String value = getPreferences().getString(key, "");
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defValue;
    }


    public static void putInt(String key, int value) {
        getPreferences().edit()
                .putInt(key, value)
                .commit();
    }

    /**
     * A key stored with another type makes getInt throw ClassCastException, which is caught here
     * and turned into defValue.
     */
    public static int getInt(String key, int defValue) {
        try {
            return getPreferences().getInt(key, defValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defValue;
    }

    public static SharedPreferences getPreferences() {
        if (preferences == null) {
            preferences = NavigationApplication.instance.getSharedPreferences(PREF_NAME
                    , Context.MODE_PRIVATE);
        }
        return preferences;
    }

    public static void remove(String key) {
        getPreferences().edit().remove(key).commit();
    }
}
