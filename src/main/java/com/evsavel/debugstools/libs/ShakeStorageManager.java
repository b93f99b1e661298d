/*
 * Holds the shake feature's settings in static fields and saves the chosen item index and a user
 * token in private SharedPreferences. setContext must run before any preference read or write.
 * setConfig must run before setSelectedIndex, since that method checks the index against items.
 */
package com.evsavel.debugstools.libs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

/**
 * 摇一摇配置管理工具类
 * 使用shared preferences存储
 */
public class ShakeStorageManager {
    public static String TAG = "ShakeStorageManager";
    public static String PREFS_NAME = "EVSAVEL_SHAKE_STORAGE_MANAGER_TAG";
    public static String SELECTED_INDEX_KEY = "EVSAVEL_SHAKE_STORAGE_SELECTED_INDEX_TAG";
    public static String USER_TOKEN_KEY = "EVSAVEL_USER_TOKEN";

    /**
     * Shared by every preference method and null until setContext runs.
     */
    public static Context context;
    public static boolean enabled;
    public static int sensitivity;
    public static List<String> items;


    public static int getSensitivity() {
        return sensitivity;
    }

    /**
     * Returns defIndex when no index has been saved yet.
     */
    public static int getSelectedIndex(int defIndex) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(SELECTED_INDEX_KEY, defIndex);
    }

    public static List<String> getItems() {
        return items;
    }

    public static String getUserToken() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(USER_TOKEN_KEY, "");
    }

    public static void setContext(Context context) {
        ShakeStorageManager.context = context;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Keeps the caller's list reference as given, so later changes to that list are seen here.
     */
    public static void setConfig(boolean enabled, int sensitivity, List<String> items) {
        ShakeStorageManager.enabled = enabled;
        ShakeStorageManager.sensitivity = sensitivity;
        ShakeStorageManager.items = items;
    }

    public static void setSelectedIndex(int index) {
        // Out-of-range values fall back to 0: index 5 with three items and index -1 both save 0,
        // and an empty list turns every index into 0.
        if (index >= items.size() || index < 0)
            index = 0;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SELECTED_INDEX_KEY, index);
        // commit writes synchronously, so the new value is stored when this returns.
        editor.commit();
    }

    public static void setUserToken(String userToken) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(USER_TOKEN_KEY, userToken);
        editor.commit();
    }
}
