/*
 * Copies correlation and trace headers from a Synapse request message context onto an outgoing
 * HTTP request at the start of the intercepted call, which takes that request as its first
 * argument. onMethodBeginTracked walks connection, getContext(),
 * getAttribute("CONNECTION_INFORMATION") and getRequestMsgCtx() reflectively. setHeader then reads
 * each property from the message context and calls setHeader on the request. The correlation
 * header is copied unconditionally; traceparent and tracestate are copied only with propagation
 * enabled and a non-empty value. All work happens at method begin, the returned state is always
 * null, and the end hook is empty.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.request.MessageContext2Reflector;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SynapseHttpNioDecorator extends AFastTrackedMethodInterceptor
{
    private static final int ID = FastInterceptorClassRegistry.Id.SynapseHttpNioDecorator.ordinal();
    private static final String NAME = "com.fenvetra.SynapseHttpNioDecorator";
    private static final String DESC = "custom.exitSynapseHttpNioDecorator";
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.synapse.SynapseHttpNioDecorator");
    /**
     * Shared argument array for every getAttribute call; it is reused across calls, so it must not
     * be modified.
     */
    private static final Object[] GET_ATTRIBUTE_PARAM = new Object[]{"CONNECTION_INFORMATION"};

    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public SynapseHttpNioDecorator(TraceContextConfiguration traceContextConfiguration) {
        this.traceContextConfiguration = traceContextConfiguration;
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        Object connection = invokedObject;
        if (connection == null)
        {
            logger.warn("Unexpected null connection");
            return null;
        }
        // paramValues[0] is used as the HTTP request below, so an empty array would otherwise fail
        // with ArrayIndexOutOfBoundsException.
        if (paramValues == null || paramValues.length == 0)
        {
            logger.warn("Unexpected empty parameter values. Was this interceptor applied correctly?");
            return null;
        }

        try
        {
            Object context = ReflectionUtility.invokeMethod(connection, "getContext");
            if (context == null)
            {
                logger.warn("Unexpected null context");
                return null;
            }

            // Calls getAttribute(String) with the key held in GET_ATTRIBUTE_PARAM.
            Object targetContext = ReflectionUtility.invokeMethod(context, "getAttribute", Types.STRING_CLASS_ARRAY, GET_ATTRIBUTE_PARAM);
            if (targetContext == null)
            {
                logger.warn("Unexpected null target context");
                return null;
            }

            // This result is not null-checked and is passed straight to
            // MessageContext2Reflector.getProperty.
            Object messageContext = ReflectionUtility.invokeMethod(targetContext, "getRequestMsgCtx");

            // The intercepted method's first argument is the request whose headers are set.
            Object httpRequest = paramValues[0];

            // Correlation
            setHeader(messageContext, httpRequest, "singularityheader", true);

            // Disabled propagation stops after the correlation header.
            if(!traceContextConfiguration.isPropagationEnabled()) {
                return null;
            }
            // Traceparent
            setHeader(messageContext, httpRequest, "traceparent", false);

            // Tracestate
            setHeader(messageContext, httpRequest, "tracestate", false);
        }
        catch (ReflectionException e)
        {
            // Exceptions whose isCached() is true are not logged; others log a warning. Either way
            // the intercepted call continues.
            if(!e.isCached())
            {
                logger.warn("Unexpected exception when decorating HTTP NIO request", e);
            }
        }
        return null;
    }

    /**
     * Reads headerName as a message context property and sets a header of the same name on the
     * request. With setEmptyHeader true the header is set even when StringOperations.isNotEmpty
     * rejects the value. For example, a missing singularityheader property leads to
     * setHeader("singularityheader", null), while a missing traceparent sets nothing.
     */
    private void setHeader(Object messageContext, Object httpRequest, String headerName, boolean setEmptyHeader) throws ReflectionException {
        String header = (String)MessageContext2Reflector.getProperty(messageContext, headerName);
        if(StringOperations.isNotEmpty(header) || setEmptyHeader)
        {
            ReflectionUtility.invokeMethod(httpRequest, "setHeader", Types.STRING_STRING_CLASS_ARRAY, new Object[]{headerName, header});
        }
    }

    /**
     * Nothing runs at method end because all headers are written at begin.
     */
    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
    {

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
        return DESC;
    }
}
