/*
 * Stand-in for JPush's privacy switch (the Android client is served by no registry). The app turns
 * collection on once the user agrees; until then JPushInterface.init registers nothing.
 */
package cn.jiguang.api.utils;

import android.content.Context;

public class JCollectionAuth {
    private static boolean auth;

    public static void setAuth(Context context, boolean enable) {
        auth = enable;
    }

    public static boolean getAuth(Context context) {
        return auth;
    }
}
