package com.tencent.matrix.trace.config;

/**
 * Stand-in for Tencent Matrix: what the trace plugin is to watch.
 */
public class TraceConfig {

    public boolean startupEnable;
    public boolean anrTraceEnable;
    public boolean signalAnrTraceEnable;
    public String anrTracePath;
    public String splashActivities;

    public static class Builder {

        private final TraceConfig config = new TraceConfig();

        public Builder enableStartup(boolean enable) {
            config.startupEnable = enable;
            return this;
        }

        public Builder enableAnrTrace(boolean enable) {
            config.anrTraceEnable = enable;
            return this;
        }

        public Builder enableSignalAnrTrace(boolean enable) {
            config.signalAnrTraceEnable = enable;
            return this;
        }

        public Builder anrTracePath(String path) {
            config.anrTracePath = path;
            return this;
        }

        public Builder splashActivities(String activities) {
            config.splashActivities = activities;
            return this;
        }

        public TraceConfig build() {
            return config;
        }
    }
}
