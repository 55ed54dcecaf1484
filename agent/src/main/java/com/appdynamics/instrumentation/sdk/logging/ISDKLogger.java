package com.appdynamics.instrumentation.sdk.logging;

/**
 * The logger an instrumentation plugin writes to; the agent routes it into its own log files.
 */
public interface ISDKLogger {

    /**
     * Lets a plugin skip building trace or debug messages the log would drop anyway.
     */
    boolean isTraceEnabled();

    boolean isDebugEnabled();

    void trace(String message);

    void debug(String message);

    void debug(String message, Throwable t);

    void info(String message);

    void info(String message, Throwable t);

    void warn(String message);

    void warn(String message, Throwable t);

    void error(String message);

    void error(String message, Throwable t);
}
