/*
 * Chooses the error key for JDK log records from the level of the LogRecord in the first
 * parameter: SEVERE and WARNING each get their own key, and any other level gets null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import java.util.logging.Level;
import java.util.logging.LogRecord;

public class JDKLoggerMessageInterceptor extends ALoggerMessageInterceptorAdapter {
    @Override
    protected String getErrorKey(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        Level level = ((LogRecord) paramValues[0]).getLevel();
        if (level.equals(Level.SEVERE)) {
            return "JDK Severe Messages";
        }
        if (level.equals(Level.WARNING)) {
            return "JDK Warning Messages";
        }
        return null;

    }
}
