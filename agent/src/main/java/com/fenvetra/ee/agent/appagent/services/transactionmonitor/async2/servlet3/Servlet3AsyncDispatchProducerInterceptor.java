/*
 * Producer-side interceptor for Servlet 3 async dispatch. It supplies the
 * AAsyncDispatchProducerInterceptor base with the request held by the AsyncContext the intercepted
 * call was made on, read through Servlet3ReflectionUtil. A reflection failure is logged and yields
 * a null payload. The consumer interceptors in this package extract their payload from the
 * dispatched call's arguments instead.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncDispatchProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Servlet3AsyncDispatchProducerInterceptor extends AAsyncDispatchProducerInterceptor
{
    /**
     * Static logger with the same category prefix used by the other async interceptors here.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.async.Servlet3AsyncDispatchProducerInterceptor");

    /**
     * Registry enum ordinal; NAME and DESCRIPTION below are the labels paired with it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.Servlet3AsyncDispatchProducerInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.Servlet3AsyncDispatchProducerInterceptor";
    private static final String DESCRIPTION = "async2.Servlet3AsyncDispatchProducerInterceptor";

    @Inject
    public Servlet3AsyncDispatchProducerInterceptor(ATEPConstructorArgs args, ThreadLocalManager threadLocalManager, AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil transactionUtil)
    {
        super(args, threadLocalManager, asyncPayloadContextMap, transactionUtil);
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
     * Only invokedObject is used; the arguments, return value and activity context are ignored
     * when choosing the payload.
     */
    @Override
    protected Object extractPayload(CustomActivityContext activityContext, Object invokedObject, String className, String methodName, Object[] paramValues, Object returnValue, int transformationId)
    {
        try {
            // Reads the request out of the AsyncContext through reflection, the same way the
            // completion interceptor does.
            return Servlet3ReflectionUtil.getRequestFromAsyncContext(invokedObject);
        } catch (ReflectionException e) {
            // The failure is logged together with the context object and then swallowed, so the
            // base class receives null as the payload.
            logger.error("Failed to fetch request from async context ["+invokedObject+"]", e);
            return null;
        }
    }
}
