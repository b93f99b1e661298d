/*
 * Stand-in for JPush's client entry point (the Android client is served by no registry, and its
 * push servers can't be had). init registers this install once collection is allowed: the
 * registration id is made then, kept in the app's preferences, and read back by getRegistrationID;
 * it is "" until a registration has happened. No message is ever pushed.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import cn.jiguang.api.utils.JCollectionAuth;

import java.security.SecureRandom;

public class JPushInterface {
    private static final String PREFS = "jpush_stand_in";
    private static final String KEY_ID = "registration_id";
    /** The stand-in writes no log, so the switch changes nothing here. */
    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
        if (!JCollectionAuth.getAuth(context)) {
            return;
        }
        SharedPreferences prefs = prefs(context);
        if (!prefs.contains(KEY_ID)) {
            // JPush ids are hexadecimal strings; this one is made on the device at registration.
            StringBuilder id = new StringBuilder();
            SecureRandom random = new SecureRandom();
            for (int i = 0; i < 19; i++) {
                id.append(Character.forDigit(random.nextInt(16), 16));
            }
            prefs.edit().putString(KEY_ID, id.toString()).apply();
        }
    }

    public static String getRegistrationID(Context context) {
        return prefs(context).getString(KEY_ID, "");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
