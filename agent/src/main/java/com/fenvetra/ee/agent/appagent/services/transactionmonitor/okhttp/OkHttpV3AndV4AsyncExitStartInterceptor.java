/*
 * Marks the start of an asynchronous OkHttp exit call. It supplies its base
 * AAsyncExitPointStartInterceptor with the HTTP exit type and with the invoked object as the
 * payload. The id, name and description are fixed constants, and all other start-side behaviour
 * comes from the base class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointStartInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OkHttpV3AndV4AsyncExitStartInterceptor extends AAsyncExitPointStartInterceptor 
{
    private static final int ID = FastInterceptorClassRegistry.Id.OkHttpV3AndV4AsyncExitStartInterceptor.ordinal();
    private static final String INTERCEPTOR = "OkHttpV3AndV4AsyncExitStartInterceptor";
    private static final String NAME = "com.fenvetra" + INTERCEPTOR;
    private static final String DESC = "exit.http." + INTERCEPTOR;

    @Inject
    public OkHttpV3AndV4AsyncExitStartInterceptor(ATEPConstructorArgs args)
    {
        super(args);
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

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }

    @Override
    protected Object getPayload(Object invokedObject, Object returnValue, Object[] paramValues)
    {
        // Only the invoked object is used. The return value and arguments are ignored when
        // choosing the payload.
        return invokedObject;
    }
}
