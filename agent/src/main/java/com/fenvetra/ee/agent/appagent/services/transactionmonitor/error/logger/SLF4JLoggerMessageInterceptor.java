/*
 * Intercepts SLF4J logging calls that carry only a message, giving the base interceptor the last
 * argument as text and the logger name from the invoked logger. Every captured message is grouped
 * under one fixed error key, and a static disabled flag makes getMessage return null for all
 * instances.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class SLF4JLoggerMessageInterceptor extends ALoggerMessageInterceptor
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.error.logger.INTERCEPTOR NAME");

    private static final String NAME = "com.fenvetra.SLF4JLoggerMessageInterceptor";
    private static final String DESC = "logger.SLF4J-Message";
    private static final int ID = FastInterceptorClassRegistry.Id.SLF4JLoggerMessageInterceptor.ordinal();
    private static volatile boolean disabled = false;

    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    public String getDescription()
    {
        return DESC;
    }

    /**
     * Uses the last parameter value of the intercepted call as the message.
     */
    @Override
    protected String getMessage(Object invokedObject, String methodName,
                   Object[] paramValues, int transformationId)
    {
        // Any call with at least one argument qualifies: error("disk full") gives "disk full", and
        // a null argument becomes "null". A call with no arguments, or the disabled flag, gives
        // null.
        if (paramValues.length >= 1 && !disabled)
            return String.valueOf(paramValues[paramValues.length - 1]);
        else
            return null;
    }

    @Override
    protected String getErrorKey(Object invokedObject, String className, String methodName,
                   Object[] paramValues, int transformationId)
    {
        // A constant key, so all SLF4J messages count as one error whatever the class or method.
        return "SLF4J Error Messages";
    }

    @Override
    protected String getLoggerName(Object invokedObject, Object[] paramValues)
    {
        return getDefaultLoggerName(invokedObject);
    }

    public static void setDisabled(boolean disabled) {
        SLF4JLoggerMessageInterceptor.disabled = disabled;
    }
}
