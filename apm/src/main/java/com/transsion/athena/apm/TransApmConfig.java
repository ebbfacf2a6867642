/*
 * Holds the switches TransApm.init reads: ANR and startup tracing, both on by default, and the
 * splash activity list passed to Matrix; the private constructor leaves Builder as the only way to
 * get one.
 */
package com.transsion.athena.apm;

public class TransApmConfig {

    public boolean anrEnable = true;

    public boolean startupEnable = true;

    public String splashActivities = "";

    public static class Builder {

        /**
         * Setters change this one object, so build returns the same config each time and later
         * setter calls change configs already built.
         */
        private TransApmConfig config = new TransApmConfig();

        public Builder enableAnr(boolean enable) {
            config.anrEnable = enable;
            return this;
        }

        public Builder enableStartup(boolean enable) {
            config.startupEnable = enable;
            return this;
        }

        public Builder splashActivities(String activities) {
            config.splashActivities = activities;
            return this;
        }

        public TransApmConfig build() {
            return config;
        }
    }

    private TransApmConfig() {
    }

}
