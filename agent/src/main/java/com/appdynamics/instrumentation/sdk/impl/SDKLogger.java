/*
 * Adapts the plugin logging interface to the agent's own logging: the constructor looks up one
 * agent logger under a prefixed name, and every other method forwards its call to that logger
 * unchanged.
 */
package com.appdynamics.instrumentation.sdk.impl;

import com.appdynamics.instrumentation.sdk.logging.ISDKLogger;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * The agent's logger for instrumentation plugins: each plugin logger writes to the agent log
 * under the name "sdk.<name>", so plugin output can be found and its level set on its own.
 */
public class SDKLogger implements ISDKLogger {

    static final String LOGGER_NAME_PREFIX = "sdk.";

    private final IADLogger logger;

    public SDKLogger(String name) {
        // A null name falls back to "plugin", so plugins that pass no name all share the logger
        // "sdk.plugin" rather than one named "sdk.null".
        this.logger = ADLoggerFactory.getLogger(LOGGER_NAME_PREFIX + (name == null ? "plugin" : name));
    }

    @Override
    public boolean isTraceEnabled() {
        // Plugins can check this before building a costly message; only the trace and debug levels
        // have such a check here.
        return logger.isTraceEnabled();
    }

    @Override
    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    @Override
    public void trace(String message) {
        logger.trace(message);
    }

    @Override
    public void debug(String message) {
        logger.debug(message);
    }

    @Override
    public void debug(String message, Throwable t) {
        logger.debug(message, t);
    }

    @Override
    public void info(String message) {
        logger.info(message);
    }

    @Override
    public void info(String message, Throwable t) {
        logger.info(message, t);
    }

    @Override
    public void warn(String message) {
        logger.warn(message);
    }

    @Override
    public void warn(String message, Throwable t) {
        logger.warn(message, t);
    }

    @Override
    public void error(String message) {
        logger.error(message);
    }

    @Override
    public void error(String message, Throwable t) {
        logger.error(message, t);
    }
}
