/*
 * Static helpers for device push state: reading the Huawei EMUI SDK level by reflection, opening
 * the app's notification settings screen and checking whether notifications are enabled. It also
 * holds the bundle keys and event action names shared across the push code. Each helper catches
 * its failures and falls back to a value instead of throwing.
 */
package com.evsavel.push.utils;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;

public class RemotePushUtils {
    public static String LOG_TAG = "RemotePushUtils";
    /**
     * DefaultPushReceiverProxy reads the launch URL and push channel from bundles under these
     * keys.
     */
    public static final String URL_KEY = "url";
    public static final String PUSH_ID_KEY = "pushID";
    public static final String PUSH_WAY_KEY = "push_way";
    public static final String TITLE_KEY = "title";//推送标题
    public static final String CONTENT_KEY = "content";//推送内容
    public static final String EXTRA_KEY = "extra";//额外参数

    /**
     * This string reaches JS as the `action` field of push click, launch and show events.
     */
    public static String appRemotePushAction = "ACTION_APP_REMOTE_PUSH";

    public static String newTokenAction = "ACTION_NEW_TOKEN";

    /**
     * Returns 0 whenever the class or field is missing or unreadable, so non-Huawei devices report
     * 0.
     */
    public static int getEmuiVersion() {
        int emuiVersionCodeValue = 0;
        Object emuiVersionCode = null;
        try {
            Class<?> buildExClass = Class.forName("com.huawei.android.os.BuildEx$VERSION");
            Field sdkInt = buildExClass.getDeclaredField("EMUI_SDK_INT");
            AccessibleObject.setAccessible(new Field[]{sdkInt}, true);
            // The field is static, so the object passed to `get` is ignored.
            emuiVersionCode = sdkInt.get(buildExClass);
            if (emuiVersionCode != null) {
                // The cast unboxes an Integer; any other type throws ClassCastException, which is
                // caught below, and the value stays 0.
                emuiVersionCodeValue = (int) emuiVersionCode;
            }
        } catch (ClassNotFoundException e) {
            Log.e(LOG_TAG, "ClassNotFoundException: ");
        } catch (NoSuchFieldException e) {
            Log.e(LOG_TAG, "NoSuchFieldException: ");
        } catch (IllegalAccessException e) {
            Log.e(LOG_TAG, "IllegalAccessException: ");
        } catch (ClassCastException e) {
            Log.e(LOG_TAG, "ClassCastException: getEMUIVersionCode is not a number" + emuiVersionCode.toString());
        }

        Log.i(LOG_TAG, "emuiVersionCodeValue: " + emuiVersionCodeValue);
        return emuiVersionCodeValue;
    }

    public static void goAppNotificationSettings(Activity activity) {
        try {
            if (activity != null) {
                Intent localIntent = new Intent();
                // From API 26 the package goes in the platform's app-package extra. Earlier
                // versions use `app_package` and `app_uid` extras with the same action.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    localIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                    localIntent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
                } else {
                    localIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                    localIntent.putExtra("app_package", activity.getPackageName());
                    localIntent.putExtra("app_uid", activity.getApplicationInfo().uid);
                }

                localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Launched from the given activity; a missing settings activity or any other
                // failure is printed by the catch below, not rethrown.
                activity.startActivity(localIntent);
            } else {
                Log.e(LOG_TAG, "goAndSetNotificationPermission pass an null Context or current running activity exits,check it and retry!");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    public static boolean isNotificationEnabled(Context context) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // `areNotificationsEnabled` exists from API 24 on.
            return notificationManager.areNotificationsEnabled();
        } catch (Throwable e) {
            // Any failure counts as enabled, so `checkPushPermission` reports `"1"` in that case.
            return true;
        }
    }
}
