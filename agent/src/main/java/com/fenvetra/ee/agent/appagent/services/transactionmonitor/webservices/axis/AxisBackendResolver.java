/*
 * Supplies the vendor label for Axis 1.x web service backends. All resolving behaviour is
 * inherited from AWebserviceBackendResolver, and this class only overrides the vendor name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebserviceBackendResolver;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AxisBackendResolver extends AWebserviceBackendResolver {
    /**
     * The injector uses this no-argument constructor. The constructor that takes a discovery
     * config is not used by injection.
     */
    @Inject
    public AxisBackendResolver() {
    }

    public AxisBackendResolver(AgentBackendDiscoveryConfig backendDiscoveryConfig) {
        super(backendDiscoveryConfig);
    }

    @Override
    protected String getVendorName() {
        return "Axis 1.x Webservice";
    }
}
