/*
 * Variant of the Servlet 3 async dispatch consumer interceptor that differs only in where it finds
 * the request object: it takes the third argument of the intercepted call rather than the first
 * argument of a two-argument call. Payload extraction, unwrapping and error logging are all
 * inherited from Servlet3AsyncDispatchConsumerInterceptor, which calls getHttpRequest here. Its
 * own ID, name and description keep it distinct from its parent in the interceptor registry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JettyHandlerDispatchConsumerInterceptor extends Servlet3AsyncDispatchConsumerInterceptor
{

    /**
     * Ordinal of this class's constant in the registry enum, so reordering that enum changes the
     * ID this interceptor reports.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.JettyHandlerDispatchConsumerInterceptor.ordinal();

    private static final String NAME = "com.fenvetra.JettyHandlerDispatchConsumerInterceptor";

    private static final String DESCRIPTION = "async2.JettyHandlerDispatchConsumerInterceptor";

    /**
     * Zero-based position of the request in the intercepted call's arguments, so 2 is the third
     * argument.
     */
    private static final int JETTY_REQUEST_INDEX = 2;

    @Inject
    public JettyHandlerDispatchConsumerInterceptor(ATEPConstructorArgs args, AsyncCorrelationADDRepository asyncCorrelationADDRepository, ThreadLocalManager threadLocalManager, AsyncTransactionUtil transactionUtil, AsyncPayloadContextMap asyncPayloadContextMap)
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

    /**
     * Replaces the parent's two-argument rule, so the inherited extractPayload unwraps whatever
     * sits at JETTY_REQUEST_INDEX.
     */
    protected Object getHttpRequest(Object invokedObject, Object[] paramValues)
    {
        // There is no null or length check here: the intercepted call must pass at least three
        // arguments, or the array access throws before any payload is extracted.
        return paramValues[JETTY_REQUEST_INDEX];
    }

}
