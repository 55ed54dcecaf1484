/*
 * Reports messages from custom logger methods, filing every one under the fixed error key "Custom
 * Error Messages", whatever the arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

public class CustomLoggerMessageInterceptor extends ALoggerMessageInterceptorAdapter {
    @Override
    protected String getErrorKey(Object invokedObject, String className, String methodName, Object[] paramValues,
            int transformationId) {
        return "Custom Error Messages";
    }
}
