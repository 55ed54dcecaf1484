/*
 * Supplies the vendor name for web service backend resolution handled by its base class, and adds
 * no fields of its own.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.websphere.jaxrpc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebserviceBackendResolver;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WASJAXRPCBackendResolver extends AWebserviceBackendResolver {
    @Inject public WASJAXRPCBackendResolver () {
    }

    @Override
    protected String getVendorName() {
        return "Websphere JAX RPC Webservice";
    }
}
