package com.appdynamics.agent.sdk.impl;

import com.appdynamics.instrumentation.sdk.logging.ISDKLogger;

import java.lang.reflect.Constructor;

/**
 * Hands instrumentation plugins their loggers. The agent registers its logger class at start (a
 * class with a public constructor taking the logger name); until then, and if creating a logger
 * fails, plugins get a logger that drops everything.
 */
public final class LoggerFactory {

    /**
     * volatile, so a logger class registered on the agent's start thread is seen by plugin threads
     * without locking.
     */
    private static volatile Constructor<? extends ISDKLogger> loggerConstructor;

    private LoggerFactory() {
    }

    /**
     * @throws NoSuchMethodException when the class has no public (String) constructor
     */
    public static void initialize(Class<? extends ISDKLogger> loggerClass) throws NoSuchMethodException {
        if (loggerClass == null) {
            throw new IllegalArgumentException("logger class must not be null");
        }
        // Looked up here so that a class lacking the constructor fails at registration; getLogger
        // then only creates instances.
        loggerConstructor = loggerClass.getConstructor(String.class);
    }

    public static ISDKLogger getLogger(Class<?> clazz) {
        // A null class passes a null name on to the logger constructor.
        return getLogger(clazz == null ? null : clazz.getName());
    }

    public static ISDKLogger getLogger(String name) {
        // Read once into a local, so the null check and the call use the same constructor.
        Constructor<? extends ISDKLogger> constructor = loggerConstructor;
        if (constructor != null) {
            try {
                // Exceptions, including ones the logger's constructor throws, give the silent
                // logger instead of reaching the plugin.
                return constructor.newInstance(name);
            } catch (Exception e) {
                // fall through to the silent logger
            }
        }
        return SilentLogger.INSTANCE;
    }

    private static final class SilentLogger implements ISDKLogger {
        static final SilentLogger INSTANCE = new SilentLogger();

        public boolean isTraceEnabled() { return false; }
        public boolean isDebugEnabled() { return false; }
        public void trace(String message) { }
        public void debug(String message) { }
        public void debug(String message, Throwable t) { }
        public void info(String message) { }
        public void info(String message, Throwable t) { }
        public void warn(String message) { }
        public void warn(String message, Throwable t) { }
        public void error(String message) { }
        public void error(String message, Throwable t) { }
    }
}
