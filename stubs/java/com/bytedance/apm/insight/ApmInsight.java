/*
 * Stand-in for the Volcengine APMPlus SDK's ApmInsight (served by no registry here; its server
 * can't be had). It keeps whether it was set up and the configuration it was started with, so that
 * a run can read them back; nothing is measured or sent.
 */
package com.bytedance.apm.insight;

import android.content.Context;

public final class ApmInsight {
    private static final ApmInsight INSTANCE = new ApmInsight();

    private Context context;
    private ApmInsightInitConfig config;

    public static ApmInsight getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
    }

    public void start(ApmInsightInitConfig config) {
        this.config = config;
    }

    public boolean isInitialized() {
        return context != null;
    }

    /** The configuration of the last start, or null before any. */
    public ApmInsightInitConfig getConfig() {
        return config;
    }
}
