/*
 * Subclass of the web-service backend resolver whose only added behavior is returning the fixed
 * vendor label for CXF backends. It is injected as a singleton.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.cxf;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebserviceBackendResolver;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CXFBackendResolver extends AWebserviceBackendResolver {
	
	@Inject
    public CXFBackendResolver() {
    }

    /**
     * The label is a fixed string.
     */
    protected String getVendorName() {
        return "CXF 2.x WebService";
    }

}
