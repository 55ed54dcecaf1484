/*
 * Holds the appender configurations, one per logging framework, as a single array of
 * ILogAppenderConfig, and prints them for logging.
 */
package com.fenvetra.ee.controller.api.dto;

/**
 * Log analytics settings: the appender configuration of each logging framework.
 */
public class LogAnalyticsConfig implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private ILogAppenderConfig[] logAppenderConfigs;

    public LogAnalyticsConfig() {
    }

    public ILogAppenderConfig[] getLogAppenderConfigs() {
        return logAppenderConfigs;
    }

    public void setLogAppenderConfigs(ILogAppenderConfig[] logAppenderConfigs) {
        // Keeps the caller's array reference, so later changes to that array show through this
        // object.
        this.logAppenderConfigs = logAppenderConfigs;
    }

    @Override
    public String toString() {
        // Arrays.toString prints "null" for an unset array and otherwise each element's own
        // toString, in array order.
        return "LogAnalyticsConfig{" + "logAppenderConfigs=" + java.util.Arrays.toString(logAppenderConfigs) + "}";
    }
}
