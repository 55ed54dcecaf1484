package com.fenvetra.ee.controller.api.dto;

import java.util.HashMap;
import java.util.Map;

/**
 * Log appender patterns of one logging framework, by appender name; a pattern stored under "*"
 * applies to appenders without one of their own.
 */
public class LogAppenderConfig implements ILogAppenderConfig {

    private static final long serialVersionUID = 1L;

    public static final String ANY_APPENDER = "*";

    private String frameworkName;

    private HashMap<String, String> appenderPatterns = new HashMap<String, String>();

    public LogAppenderConfig() {
    }

    public LogAppenderConfig(String frameworkName, Map<String, String> appenderPatterns) {
        this.frameworkName = frameworkName;
        setAppenderPatterns(appenderPatterns);
    }

    @Override
    public String getFrameworkName() {
        return frameworkName;
    }

    public void setFrameworkName(String frameworkName) {
        this.frameworkName = frameworkName;
    }

    public Map<String, String> getAppenderPatterns() {
        return appenderPatterns;
    }

    public void setAppenderPatterns(Map<String, String> appenderPatterns) {
        this.appenderPatterns = appenderPatterns == null ? new HashMap<String, String>() : new HashMap<String, String>(appenderPatterns);
    }

    @Override
    public String getPatternForAppender(String appenderName) {
        String pattern = appenderPatterns.get(appenderName);
        return pattern != null ? pattern : appenderPatterns.get(ANY_APPENDER);
    }

    @Override
    public String toString() {
        return "LogAppenderConfig{frameworkName=" + frameworkName + ", appenderPatterns=" + appenderPatterns + "}";
    }
}
