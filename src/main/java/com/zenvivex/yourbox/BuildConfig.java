/*
 * Build settings of the app. Other parts read these fields by name through reflection.
 * SA_SERVER_API is the analytics server (Sensors Data's receive URL), a setting: empty means none
 * is set, and a run points it at its server before RNTraceEventModule.init.
 */
package com.zenvivex.yourbox;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final boolean IS_DEBUG = false;
    public static String SA_SERVER_API = "";
}
