/*
 * Applies new RMI backend discovery configuration to both the generic RMI resolver and the
 * injected JRMP resolver. configureInternal initialises each configuration with the RMI identity
 * options and property map, collects them in a new list, and passes that list with the initialize
 * flag to both resolvers, so both hold the same configuration objects.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfigDefaults;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.IExitPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.sun.jrmp.JRMPBackendResolver;
import com.fenvetra.ee.controller.DefaultBackendDiscoveryConfigs;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RMIExitPointDelegate extends AExitPointDelegate
{
    private final JRMPBackendResolver jrmpBackendResolver;

    @Inject
    public RMIExitPointDelegate(JRMPBackendResolver jrmpBackendResolver)
    {
        this.jrmpBackendResolver = jrmpBackendResolver;
    }

    protected void configureInternal(IExitPointConfiguration config, boolean initialize)
    {
        // Each configuration is initialised in place, so the caller's objects change as well as
        // being gathered into the new list.
        List<AgentBackendDiscoveryConfig> newConfigs = new ArrayList<AgentBackendDiscoveryConfig>(config.getBackendDiscoveryConfig().size());
        for (AgentBackendDiscoveryConfig currentConfig : config.getBackendDiscoveryConfig()) {
            currentConfig.init(DefaultBackendDiscoveryConfigs.JAVA_RMI_BACKEND_IDENTITY_OPTIONS, AgentBackendDiscoveryConfigDefaults.RMI_IDENTIFICATION_PROPERTIES_MAP);
            newConfigs.add(currentConfig);
        }
        // The RMI resolver's store is static, while the JRMP resolver's is set on the injected
        // instance.
        RMIBackendResolver.setDiscoveryConfigStatic(newConfigs, initialize);
        jrmpBackendResolver.setDiscoveryConfig(newConfigs, initialize);
    }

    protected String getName()
    {
        return "RMIExitPointDelegate";
    }
}
