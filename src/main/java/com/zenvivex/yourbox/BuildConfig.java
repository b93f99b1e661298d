/*
 * Build settings of the app. Other parts read these fields by name through reflection.
 * SA_SERVER_API is the analytics server; empty means none is set.
 */
package com.zenvivex.yourbox;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final boolean IS_DEBUG = false;
    public static final String SA_SERVER_API = "";
}
