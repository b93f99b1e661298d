/*
 * Stand-in for the Volcengine APMPlus SDK's start configuration (served by no registry here). It
 * keeps the app id, token, channel, id provider and each monitor switch it is given, so that a run
 * can read them back.
 */
package com.bytedance.apm.insight;

import java.util.HashMap;
import java.util.Map;

public final class ApmInsightInitConfig {
    private final String aid;
    private final String token;
    private final String channel;
    private final IDynamicParams dynamicParams;
    private final Map<String, Boolean> switches;

    private ApmInsightInitConfig(Builder builder) {
        aid = builder.aid;
        token = builder.token;
        channel = builder.channel;
        dynamicParams = builder.dynamicParams;
        switches = new HashMap<>(builder.switches);
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getAid() {
        return aid;
    }

    public String getToken() {
        return token;
    }

    public String getChannel() {
        return channel;
    }

    public IDynamicParams getDynamicParams() {
        return dynamicParams;
    }

    /** A switch by its builder method's name, such as "cpuMonitor"; false when never set. */
    public boolean isEnabled(String name) {
        return Boolean.TRUE.equals(switches.get(name));
    }

    public static final class Builder {
        private String aid;
        private String token;
        private String channel;
        private IDynamicParams dynamicParams;
        private final Map<String, Boolean> switches = new HashMap<>();

        private Builder set(String name, boolean value) {
            switches.put(name, value);
            return this;
        }

        public Builder aid(String aid) {
            this.aid = aid;
            return this;
        }

        public Builder token(String token) {
            this.token = token;
            return this;
        }

        public Builder channel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder setDynamicParams(IDynamicParams dynamicParams) {
            this.dynamicParams = dynamicParams;
            return this;
        }

        public Builder blockDetect(boolean value) {
            return set("blockDetect", value);
        }

        public Builder seriousBlockDetect(boolean value) {
            return set("seriousBlockDetect", value);
        }

        public Builder fpsMonitor(boolean value) {
            return set("fpsMonitor", value);
        }

        public Builder enableHybridMonitor(boolean value) {
            return set("enableHybridMonitor", value);
        }

        public Builder memoryMonitor(boolean value) {
            return set("memoryMonitor", value);
        }

        public Builder batteryMonitor(boolean value) {
            return set("batteryMonitor", value);
        }

        public Builder cpuMonitor(boolean value) {
            return set("cpuMonitor", value);
        }

        public Builder diskMonitor(boolean value) {
            return set("diskMonitor", value);
        }

        public Builder trafficMonitor(boolean value) {
            return set("trafficMonitor", value);
        }

        public Builder operateMonitor(boolean value) {
            return set("operateMonitor", value);
        }

        public Builder startMonitor(boolean value) {
            return set("startMonitor", value);
        }

        public Builder pageMonitor(boolean value) {
            return set("pageMonitor", value);
        }

        public Builder netMonitor(boolean value) {
            return set("netMonitor", value);
        }

        public Builder debugMode(boolean value) {
            return set("debugMode", value);
        }

        public Builder enableLogRecovery(boolean value) {
            return set("enableLogRecovery", value);
        }

        public Builder enableAPMPlusLocalLog(boolean value) {
            return set("enableAPMPlusLocalLog", value);
        }

        public ApmInsightInitConfig build() {
            return new ApmInsightInitConfig(this);
        }
    }
}
