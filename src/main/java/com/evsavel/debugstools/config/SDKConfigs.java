/*
 * Settings of the debug tools: where logs are written, and where and how the tracked events are
 * sent. The server URL is empty until a run points it at a server; nothing is sent before.
 */
package com.evsavel.debugstools.config;

import android.os.Environment;

public class SDKConfigs {
    /** Folder of the saved console logs, ending with a separator. */
    public static String LOG_DIR = Environment.getExternalStorageDirectory() + "/debugstools/log/";
    /** Plugin version shown on the float button. */
    public static String PLUGIN_VERSION = "1.0.0";

    public static String serverUrl = "";
    public static int flushInterval = 15000;
    public static int flushBulkSize = 100;
    public static int maxCacheSize = 1000;
    public static String projectName = "default";

    public static String getServerUrl() {
        return serverUrl;
    }

    public static int getFlushInterval() {
        return flushInterval;
    }

    public static int getFlushBulkSize() {
        return flushBulkSize;
    }

    public static int getMaxCacheSize() {
        return maxCacheSize;
    }

    public static String getProjectName() {
        return projectName;
    }
}
