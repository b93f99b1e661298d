/*
 * Stand-in for the Volcengine APMPlus crash SDK (served by no registry here): the SDK-wide
 * settings, kept so that a run can read them back.
 */
package com.apm.insight;

public final class Npth {
    private static final ConfigManager CONFIG_MANAGER = new ConfigManager();

    public static ConfigManager getConfigManager() {
        return CONFIG_MANAGER;
    }

    public static final class ConfigManager {
        private boolean debugMode;

        public void setDebugMode(boolean debugMode) {
            this.debugMode = debugMode;
        }

        public boolean isDebugMode() {
            return debugMode;
        }
    }
}
