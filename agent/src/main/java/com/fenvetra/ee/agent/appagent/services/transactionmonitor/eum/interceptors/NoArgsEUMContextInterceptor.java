/*
 * Variant of the EUM context interceptor that supplies no request or response.
 * getRequestAndResponse ignores the intercepted arguments and returns null, and the remaining
 * members give the registry id, name and description.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Initializes the EUM context without supplying request or response objects
 */
@Singleton
public class NoArgsEUMContextInterceptor extends AEUMContextInterceptor
{

    private static final String DESCRIPTION = "data.eum.NoArgsInitContext";
    private static final String NAME = "com.fenvetra.NoArgsEUMContextInterceptor";

    /**
     * Fixed when the class loads, from the ordinal of the registry enum constant.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.NoArgsEUMContextInitInterceptor.ordinal();


    @Inject
    public NoArgsEUMContextInterceptor(AsyncPayloadContextMap asyncPayloadContextMap)
    {
        super(asyncPayloadContextMap);
    }



    @Override
    protected Object[] getRequestAndResponse(Object[] interceptedMethodParams)
    {
        // Returns null itself, not a two-slot array with null entries as the Undertow variant can
        // return, so any caller must handle a null array.
        return null;
    }




    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription(){
        return DESCRIPTION;
    }
}
