package com.fenvetra.ee.controller.api.dto;

/**
 * Log analytics settings of one logging framework: the pattern each appender should use so its
 * lines carry transaction correlation.
 */
public interface ILogAppenderConfig extends SingularitySerializable {

    String getFrameworkName();

    /** The pattern for the named appender, or null when it is not configured. */
    String getPatternForAppender(String appenderName);
}
