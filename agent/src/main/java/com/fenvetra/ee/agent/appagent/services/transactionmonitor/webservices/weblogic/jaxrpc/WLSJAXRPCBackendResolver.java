/*
 * Supplies a fixed vendor label to the inherited web service backend resolver logic; one injected
 * instance of it serves WebLogic JAX-RPC client calls.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic.jaxrpc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebserviceBackendResolver;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WLSJAXRPCBackendResolver extends AWebserviceBackendResolver
{
    @Inject
    public WLSJAXRPCBackendResolver()
    {
    }

    protected String getVendorName ()
    {
        return "Weblogic JAX RPC Service";
    }
}
