/*
 * Closes the async OSB servlet entry when the response's send() runs, using the invoked response
 * object as the payload that the completion logic looks up. The lookup and the completion logic
 * live in AAsyncContextCompletionInterceptor. This class only supplies the payload and its
 * identity strings.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncContextCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OSBServletEntryCompletionInterceptor extends AAsyncContextCompletionInterceptor
{
    private static final String INTERCEPTOR = "OSBServletEntryCompletionInterceptor";
    /**
     * Derived from the enum ordinal, so reordering or inserting constants in
     * FastInterceptorClassRegistry.Id changes this value.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.OSBServletEntryCompletionInterceptor.ordinal();
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    /**
     * No separator is added, so the result is "entry.esb.osbOSBServletEntryCompletionInterceptor".
     */
    private static final String DESCRIPTION = "entry.esb.osb" + INTERCEPTOR;

    @Inject
    public OSBServletEntryCompletionInterceptor(AsyncPayloadContextMap asyncPayloadContextMap,
            AsyncTransactionUtil transactionUtil)
    {
        super(asyncPayloadContextMap, transactionUtil);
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
     * Ignores paramValues and returns the object whose send() was intercepted.
     */
    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues)
    {
        return invokedObject;
    }
}
