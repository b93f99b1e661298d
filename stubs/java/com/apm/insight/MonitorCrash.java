/*
 * Stand-in for the Volcengine APMPlus crash SDK's MonitorCrash (served by no registry here; its
 * server can't be had). It keeps the configuration it was built with, whether it was started and
 * each custom error it was asked to report, so that a run can read them back; nothing is sent.
 */
package com.apm.insight;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class MonitorCrash {
    private static MonitorCrash latest;

    private final Config config;
    private final List<CustomError> customErrors = new ArrayList<>();
    private boolean started;

    private MonitorCrash(Config config) {
        this.config = config;
    }

    /**
     * Builds and records the instance without starting it, even though autoStart defaults to true
     * and is never read, so isStarted stays false until start is called; in the SDK, leaving
     * autoStart on lets init begin crash monitoring by itself.
     */
    public static MonitorCrash init(Context context, Config config) {
        latest = new MonitorCrash(config);
        return latest;
    }

    /** The instance that init made last, or null before any. */
    public static MonitorCrash latest() {
        return latest;
    }

    public Config config() {
        return config;
    }

    public void start() {
        started = true;
    }

    public boolean isStarted() {
        return started;
    }

    public void reportCustomErr(String message, String type, Throwable throwable, Map<String, String> data) {
        customErrors.add(new CustomError(message, type, throwable, data));
    }

    public List<CustomError> getCustomErrors() {
        return Collections.unmodifiableList(customErrors);
    }

    public static final class CustomError {
        public final String message;
        public final String type;
        public final Throwable throwable;
        public final Map<String, String> data;

        CustomError(String message, String type, Throwable throwable, Map<String, String> data) {
            this.message = message;
            this.type = type;
            this.throwable = throwable;
            this.data = data;
        }
    }

    public static final class Config {
        public String channel;
        private final Builder builder;

        private Config(Builder builder) {
            this.builder = builder;
        }

        public static Builder app(String appId) {
            Builder builder = new Builder();
            builder.appId = appId;
            return builder;
        }

        public String getAppId() {
            return builder.appId;
        }

        public String getToken() {
            return builder.token;
        }

        public IDynamicParams getDynamicParams() {
            return builder.dynamicParams;
        }

        /** Asks the provider that was given last, as a report would. */
        public Map<String, String> getCustomData() {
            return builder.customData == null ? null : builder.customData.getUserData();
        }

        public ExitType getExitType() {
            return builder.exitType;
        }

        public boolean isAutoStart() {
            return builder.autoStart;
        }

        public interface IDynamicParams {
            String getDid();

            String getUserId();
        }

        public interface AttachUserData {
            Map<String, String> getUserData();
        }

        public static final class Builder {
            private String appId;
            private String token;
            private IDynamicParams dynamicParams;
            private AttachUserData customData;
            private ExitType exitType;
            private boolean enableApmPlusLog;
            private boolean autoStart = true;
            private boolean debugMode;
            private Map<String, String> pageViewTags;

            public Builder token(String token) {
                this.token = token;
                return this;
            }

            public Builder dynamicParams(IDynamicParams dynamicParams) {
                this.dynamicParams = dynamicParams;
                return this;
            }

            public Builder customData(AttachUserData customData) {
                this.customData = customData;
                return this;
            }

            public Builder exitType(ExitType exitType) {
                this.exitType = exitType;
                return this;
            }

            public Builder enableApmPlusLog(boolean enableApmPlusLog) {
                this.enableApmPlusLog = enableApmPlusLog;
                return this;
            }

            public Builder autoStart(boolean autoStart) {
                this.autoStart = autoStart;
                return this;
            }

            public Builder debugMode(boolean debugMode) {
                this.debugMode = debugMode;
                return this;
            }

            public Builder pageViewTags(Map<String, String> pageViewTags) {
                this.pageViewTags = pageViewTags;
                return this;
            }

            public Config build() {
                return new Config(this);
            }
        }
    }
}
