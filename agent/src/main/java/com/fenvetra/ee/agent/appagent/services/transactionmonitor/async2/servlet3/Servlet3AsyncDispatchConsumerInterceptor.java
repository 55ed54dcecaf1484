/*
 * Consumer-side interceptor for Servlet 3 async dispatch. It turns the intercepted call's
 * arguments into a payload for the AAsyncDispatchConsumerInterceptor base. extractPayload first
 * asks getHttpRequest for a candidate request, then unwraps it with
 * Servlet3ReflectionUtil.getActualServletRequest. Any reflection failure is logged and yields
 * null. Subclasses such as the Jetty variant change only getHttpRequest, so the unwrapping and
 * error handling here are shared.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncDispatchConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Interceptor for tracking the execution of AsyncContext.
 *
 * Consumer closure of a call started via an AsyncContext.
 */
@Singleton
public class Servlet3AsyncDispatchConsumerInterceptor extends AAsyncDispatchConsumerInterceptor
{
    /**
     * Registry enum ordinal; the Jetty subclass reports its own ordinal instead.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.Servlet3AsyncDispatchConsumerInterceptor.ordinal();
        
    private static final String NAME = "com.fenvetra.Servlet3AsyncDispatchConsumerInterceptor";

    private static final String DESCRIPTION = "async2.Servlet3AsyncDispatchConsumerInterceptor";

    @Inject
    public Servlet3AsyncDispatchConsumerInterceptor(ATEPConstructorArgs args, AsyncCorrelationADDRepository asyncCorrelationADDRepository, ThreadLocalManager threadLocalManager, AsyncTransactionUtil transactionUtil, AsyncPayloadContextMap asyncPayloadContextMap)
    {
        super(args, asyncCorrelationADDRepository, threadLocalManager, transactionUtil, asyncPayloadContextMap);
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

    @Override
    protected Byte callOnMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        return super.callOnMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    /**
     * Returns the first argument when the intercepted call has exactly two arguments, otherwise null.
     */
    protected Object getHttpRequest(Object invokedObject, Object[] paramValues)
    {
        // Only a call with exactly two arguments is accepted. For example, a call with (a, b)
        // yields a, while a call with one or three arguments, or a null array, yields null and so
        // no payload.
        if (paramValues != null && paramValues.length == 2)
        {
           return paramValues[0];
        }

        return null;
     }

    @Override
    protected Object extractPayload(CustomActivityContext activityContext, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        // Dispatches through the overridable getHttpRequest, so the Jetty subclass reads its third
        // argument here without duplicating the unwrapping below.
        Object requestObject = getHttpRequest(invokedObject, paramValues);
        if (requestObject != null)
        {
           try {
               // Unwraps the candidate into the actual servlet request through reflection; the
               // result becomes the consumer's payload.
               return Servlet3ReflectionUtil.getActualServletRequest(requestObject);
           } catch (ReflectionException e) {
               // The logger used here is not declared in this class, so it comes from the base
               // class. The failure is swallowed and returns the same null as the no-request case.
               logger.error("Failed to extract actual servlet request from requestObject [" + requestObject + "]", e);
               return null;
           }
        }

        return null;
     }

    @Override
    public String getLoggerName() {
        // Logger category for this interceptor, matching the prefix of the other async loggers in
        // this package.
        return "com.fenvetra.async.Servlet3AsyncDispatchConsumerInterceptor";
    }
}
