/*
 * Hooks the Servlet 3.0 AsyncContext completion call and supplies the payload that the
 * AAsyncContextCompletionInterceptor base works on. That payload is the request held by the async
 * context the call was made on, fetched through Servlet3ReflectionUtil. The payload map and
 * transaction utility are only passed through to the base class. ID, name and description identify
 * this interceptor in the registry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncContextCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Interceptor class for intercepting Servlet 3.0 {@link javax.servlet.AsyncContext#complete()}
 * method call
 *
 * @see AAsyncContextCompletionInterceptor
 */
@Singleton
public class Servlet3AsyncContextCompletionInterceptor extends AAsyncContextCompletionInterceptor
{

    /** logger for Servlet3AsyncContextCompletionInterceptor**/
    private final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.async.Servlet3AsyncContextCompletionInterceptor");

    /**
     * Registry enum ordinal; it stays stable only while that enum's order is unchanged.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.Servlet3AsyncContextCompletionInterceptor.ordinal();

    private static final String NAME = "com.fenvetra.Servlet3AsyncContextCompletionInterceptor";

    private static final String DESCRIPTION = "async2.Servlet3AsyncContextCompletionInterceptor";

    @Inject
    public Servlet3AsyncContextCompletionInterceptor(AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil transactionUtil)
    {
        super(asyncPayloadContextMap, transactionUtil);
    }

    @Override
    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getDescription()
    {
        return DESCRIPTION;
    }

    /**
     * Returns the request held by the intercepted async context,
     * or null if it cannot be retrieved.
     *
     * @see Servlet3ReflectionUtil#getRequestFromAsyncContext(Object)
     */
    protected Object getPayload(Object invokedObject, Object[] paramValues)
    {
        // Stays null if reflection fails, so a completion with an unreadable context yields a null
        // payload rather than an exception.
        Object retVal = null;
        try
        {
            // invokedObject is the AsyncContext whose completion was intercepted; paramValues are
            // not consulted.
            retVal = Servlet3ReflectionUtil.getRequestFromAsyncContext(invokedObject);
        } catch (ReflectionException e) {
            // The failure is logged and swallowed, so callers of getPayload must handle a null
            // result.
            logger.error("Failed to retrieve request object from AsyncContext", e);
        }
        return retVal;
    }

}
