/*
 * Supplies the vendor label "Axis 2 Webservice" to the shared backend resolution in
 * AWebserviceBackendResolver; as a singleton with an injectable no-argument constructor, one
 * instance serves the whole injection graph.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.request;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebserviceBackendResolver;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Axis2BackendResolver extends AWebserviceBackendResolver	{
    
    @Inject
    public Axis2BackendResolver()   {
        super();
    }

    /**
     * @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebserviceBackendResolver#getVendorName()
     */
    @Override
    protected String getVendorName() {
        return "Axis 2 Webservice";
    }

}
