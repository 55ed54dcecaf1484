/*
 * Holds one LogAnalyticsConfig, null until set; toString delegates to that object's text and
 * prints null when it is absent, and equality is identity since equals is not overridden.
 */
package com.fenvetra.ee.controller.api.dto;

/**
 * Analytics settings the controller sends with the transaction configuration.
 */
public class AnalyticsConfig implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private LogAnalyticsConfig logAnalyticsConfig;

    public AnalyticsConfig() {
    }

    public LogAnalyticsConfig getLogAnalyticsConfig() {
        return logAnalyticsConfig;
    }

    public void setLogAnalyticsConfig(LogAnalyticsConfig logAnalyticsConfig) {
        this.logAnalyticsConfig = logAnalyticsConfig;
    }

    @Override
    public String toString() {
        return "AnalyticsConfig{" + "logAnalyticsConfig=" + logAnalyticsConfig + "}";
    }
}
