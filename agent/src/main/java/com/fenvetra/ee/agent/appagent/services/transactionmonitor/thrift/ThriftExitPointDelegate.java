/*
 * Exit-point delegate for Thrift. When the exit-point configuration is applied, it prepares each
 * backend discovery configuration with the Thrift identity defaults and hands the list to the
 * shared ThriftBackendResolver.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.thrift;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfigDefaults;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.thrift.ThriftBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.IExitPointConfiguration;
import com.fenvetra.ee.controller.DefaultBackendDiscoveryConfigs;

import java.util.ArrayList;
import java.util.List;

public class ThriftExitPointDelegate
        extends AExitPointDelegate

{
    protected void configureInternal(IExitPointConfiguration configuration, boolean initialize)
    {
        // The list is sized to match the incoming configs; the same config objects are initialised
        // in place and then collected.
        List<AgentBackendDiscoveryConfig> newConfigs = new ArrayList(configuration.getBackendDiscoveryConfig().size());
        for (AgentBackendDiscoveryConfig config : configuration.getBackendDiscoveryConfig()) {
            // Each config is given the Java Thrift backend identity options and the Thrift
            // identification property map before the resolver sees it.
            config.init(DefaultBackendDiscoveryConfigs.JAVA_THRIFT_BACKEND_IDENTITY_OPTIONS, AgentBackendDiscoveryConfigDefaults.THRIFT_IDENTIFICATION_PROPERTIES_MAP);
            newConfigs.add(config);
        }
        // The initialize flag is passed through unchanged to the resolver singleton along with the
        // prepared configs.
        ThriftBackendResolver.getInstance().setDiscoveryConfig(newConfigs, initialize);
    }

    protected String getName()
    {
        return "ThriftExitPointDelegate";
    }
}
