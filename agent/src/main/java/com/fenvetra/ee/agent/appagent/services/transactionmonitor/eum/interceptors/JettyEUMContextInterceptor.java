/*
 * Supplies the request and response for EUM context setup by reflectively calling getRequest and
 * getResponse on a Jetty connection object. It overrides the base class's getRequestAndResponse,
 * and the other members give the registry id, name and description.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.interceptors;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Initializes the EUM context from the request and response of a Jetty connection
 */
@Singleton
public class JettyEUMContextInterceptor extends AEUMContextInterceptor
{

    private static final String DESCRIPTION = "data.eum.JettyInitContext";
    private static final String NAME = "com.fenvetra.JettyEUMContextInterceptor";

    private static final int ID = FastInterceptorClassRegistry.Id.JettyEUMContextInitInterceptor.ordinal();


    @Inject
    public JettyEUMContextInterceptor(AsyncPayloadContextMap asyncPayloadContextMap)
    {
        super(asyncPayloadContextMap);
    }



    @Override
    protected Object[] getRequestAndResponse(Object[] interceptedMethodParams) throws ReflectionException
    {

        // The connection is the first intercepted argument. The result puts the request at index 0
        // and the response at index 1, the same order the Undertow variant uses.
        Object connection = interceptedMethodParams[0];

        return new Object[]{
                ReflectionUtility.invokeMethod(connection, "getRequest"),
                ReflectionUtility.invokeMethod(connection, "getResponse")
        };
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
