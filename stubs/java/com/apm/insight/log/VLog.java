/*
 * Stand-in for the Volcengine APMPlus crash SDK's local log (served by no registry here). It keeps
 * the size it was set up with, so that a run can read it back; nothing is written.
 */
package com.apm.insight.log;

import android.content.Context;

public final class VLog {
    private static int maxSizeMb;

    public static void init(Context context, int maxSizeMb) {
        VLog.maxSizeMb = maxSizeMb;
    }

    public static int getMaxSizeMb() {
        return maxSizeMb;
    }
}
