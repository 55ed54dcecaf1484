/*
 * Extends the generic servlet interceptor so that every request payload it builds is flagged as a
 * ColdFusion request. It also reports its own registry id, name and description.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.coldfusion;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.ServletInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;

/*
 * Servlet interceptor that marks intercepted requests as ColdFusion requests.
 */
public class ColdFusionBootstrapServletInterceptor extends ServletInterceptor
{
    /**
     * The id is the ordinal of this constant in the fast interceptor registry enum, so reordering
     * that enum changes the value.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.ColdFusionBootstrapServletInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.ColdFusionBootstrapServletInterceptor";
    private static final String DESCRIPTION = "entry.servlet.ColdFusion";

    @Override
    public int getInterceptorId()
    {
        return ID;
    }



    @Override
    protected ServletRequest initRequestPayload(IBTContext btContext, Object httpRequest, Object invokedObject, String className)
    {
        // The base class builds and fills the payload first. Only the ColdFusion flag is added
        // afterwards, so every other request field comes unchanged from the servlet interceptor.
        ServletRequest payload = super.initRequestPayload(btContext, httpRequest, invokedObject, className);
        payload.setColdFusionRequest(true);

        return payload;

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
}
