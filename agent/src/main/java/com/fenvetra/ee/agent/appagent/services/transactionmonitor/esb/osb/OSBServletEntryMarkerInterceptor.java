/*
 * Marks the start of an async OSB request when the HTTP transport servlet's service() begins. It
 * passes the method's second argument, the response, as the async payload. The marking and
 * processing logic live in AAsyncEntryMarkerInterceptor. The completion interceptor later uses
 * that same response object to close the entry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncEntryMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OSBServletEntryMarkerInterceptor extends AAsyncEntryMarkerInterceptor
{
    private static final String INTERCEPTOR = "OSBServletEntryMarkerInterceptor";
    /**
     * Taken from the enum's declaration order, so changing the order of
     * FastInterceptorClassRegistry.Id changes this ID.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.OSBServletEntryMarkerInterceptor.ordinal();
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESCRIPTION = "entry.esb.osb" + INTERCEPTOR;

    @Inject
    public OSBServletEntryMarkerInterceptor(AsyncConfiguration asyncConfiguration,
            AsyncPayloadContextMap asyncPayloadContextMap, AsyncTransactionUtil transactionUtil,
                                            ThreadLocalManager threadLocalManager)
    {
        super(asyncConfiguration, asyncPayloadContextMap, transactionUtil, threadLocalManager);
    }

    /**
     * Returns null, so no per-call state reaches onMethodEndTracked.
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        handleMarkAndProcess(invokedObject, paramValues);      //HttpTransportServlet.service
        return null;
    }

    /**
     * Left empty: all the work happens at method begin, and the end of the request is handled by
     * the completion interceptor on send().
     */
    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue,
                                   int transformationId)
    {
    }

    public int getInterceptorId()
    {
        return ID;
    }

    public String getName()
    {
        return NAME;
    }

    public String getDescription()
    {
        return DESCRIPTION;
    }

    /**
     * For service(request, response), index 1 is the response. Calling this with fewer than two
     * parameters throws ArrayIndexOutOfBoundsException.
     */
    @Override
    protected Object getAsyncPayload(Object invokedObject, Object[] paramValues)
    {
        return paramValues[1];  //pass the response instance to the process call
    }

    /**
     * Returning true asks for the parameter values to be passed in. getAsyncPayload needs them
     * because it reads paramValues[1].
     */
    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }
}
