/*
 * Stand-in for the AppLog that comes with the Volcengine APMPlus SDK (served by no registry here;
 * its server can't be had). It keeps the privacy switches and the upload interval it is given, so
 * that a run can read them back, and the user unique id that the app sets. Device, session and user
 * ids are handed out by the AppLog server once a device registers, which never happens here, so
 * they stay null.
 */
package com.apm.applog;

import java.util.HashMap;
import java.util.Map;

public final class AppLog {
    /** Collection switches, each one set from the user's privacy consent. */
    public static boolean imeiEnabled;
    public static boolean macEnabled;
    public static boolean androidIdEnabled;
    public static boolean operatorInfoEnabled;

    private static final Map<String, AppLogInstance> INSTANCES = new HashMap<>();
    private static boolean privacyAgreed;
    private static long eventUploadInterval;
    private static String userUniqueID;

    public static synchronized AppLogInstance getInstance(String appId) {
        AppLogInstance instance = INSTANCES.get(appId);
        if (instance == null) {
            instance = new AppLogInstance();
            INSTANCES.put(appId, instance);
        }
        return instance;
    }

    public static void setPrivacyAgreed(boolean agreed) {
        privacyAgreed = agreed;
    }

    public static boolean isPrivacyAgreed() {
        return privacyAgreed;
    }

    public static String getUserId() {
        return null;
    }

    public static void setUserUniqueID(String id) {
        userUniqueID = id;
    }

    public static void setEventUploadInterval(long seconds) {
        eventUploadInterval = seconds;
    }

    public static long getEventUploadInterval() {
        return eventUploadInterval;
    }

    public static final class AppLogInstance {
        public String getDid() {
            return null;
        }

        public String getSsid() {
            return null;
        }

        public String getUserUniqueID() {
            return userUniqueID;
        }

        public String getAbSdkVersion() {
            return null;
        }
    }
}
