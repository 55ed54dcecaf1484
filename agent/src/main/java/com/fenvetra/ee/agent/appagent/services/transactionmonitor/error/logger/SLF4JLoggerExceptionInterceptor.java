/*
 * Intercepts SLF4J logging calls that carry an exception and gives the base interceptor the thrown
 * object, the message and the logger name taken from the invoked logger. A static flag switched by
 * setDisabled turns extraction off for all instances at once, since both getters then return null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class SLF4JLoggerExceptionInterceptor extends ALoggerExceptionInterceptor
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.error.logger.SLF4JLoggerExceptionInterceptor");

    private static final String NAME = "com.fenvetra.SLF4JLoggerExceptionInterceptor";
    private static final String DESC = "logger.SLF4J-Exception";
    /**
     * The id is this interceptor's position in the registry's enum.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.SLF4JLoggerExceptionInterceptor.ordinal();
    private static volatile boolean disabled = false;

    @Override
    protected String getLoggerName(Object invokedObject, Object[] paramValues)
    {
        return getDefaultLoggerName(invokedObject);
    }

    @Override
    protected Throwable getThrown(Object invokedObject, String methodName,
                   Object[] paramValues, int transformationId)
    {
        // error(msg, e)
        if (!disabled && paramValues.length >= 2 && paramValues[paramValues.length - 1] instanceof Throwable)
        {
            return (Throwable) paramValues[paramValues.length - 1];
        }
        else
            return null;
    }

    @Override
    protected String getMessage(Object invokedObject, String methodName,
            Object[] paramValues, int transformationId)
    {
        // Takes the second-to-last argument without checking its type; String.valueOf turns a null
        // message into the text "null".
        if (paramValues.length >= 2 && !disabled)
            return String.valueOf(paramValues[paramValues.length - 2]);
        else
            return null;
    }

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

    public static void setDisabled(boolean disabled) {
        SLF4JLoggerExceptionInterceptor.disabled = disabled;
    }
}
