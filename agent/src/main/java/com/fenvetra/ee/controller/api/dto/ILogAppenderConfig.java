package com.fenvetra.ee.controller.api.dto;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Log analytics settings of one logging framework: the pattern each appender should use so its
 * lines carry transaction correlation.
 * In JSON an instance carries its class name (property "@class"), so the concrete type is
 * restored when it is read back.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public interface ILogAppenderConfig extends SingularitySerializable {

    String getFrameworkName();

    /** The pattern for the named appender, or null when it is not configured. */
    String getPatternForAppender(String appenderName);
}
