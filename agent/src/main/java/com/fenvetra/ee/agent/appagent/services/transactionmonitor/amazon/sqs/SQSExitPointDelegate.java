/*
 * Wires SQS monitoring into the agent. configureInternal initializes each backend discovery config
 * with the SQS identity options and property map, then installs the list on the shared
 * SQSBackendResolver. start creates an SQSRuleApplier that binds and then applies the SQS
 * instrumentation rules through the bytecode engine.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfigDefaults;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.IExitPointConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.DefaultBackendDiscoveryConfigs;

import java.util.ArrayList;
import java.util.List;

public class SQSExitPointDelegate extends AExitPointDelegate {
    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jms.JMSExitPointDelegate");


    private SQSRuleApplier ruleApplier;

    @Override
    protected void configureInternal(IExitPointConfiguration configuration, boolean initialize) {
        // The list is sized to the number of configs; each config is initialized in place before
        // it is added.
        List<AgentBackendDiscoveryConfig> newConfigs = new ArrayList<AgentBackendDiscoveryConfig>(configuration.getBackendDiscoveryConfig().size());
        for (AgentBackendDiscoveryConfig config: configuration.getBackendDiscoveryConfig()) {
            config.init(DefaultBackendDiscoveryConfigs.JAVA_AMAZON_SQS_BACKEND_IDENTITY_OPTIONS,
                     AgentBackendDiscoveryConfigDefaults.AMAZON_SQS_IDENTIFICATION_PROPERTIES_MAP);
            newConfigs.add(config);
        }
        // Replaces the singleton's configs so every send interceptor resolves against the new
        // list; the initialize flag is passed through.
        SQSBackendResolver.getInstance().setDiscoveryConfig(newConfigs, initialize);
    }

    @Override
    public void start(IBCIEngineService bciEngine, ITransactionSnapshotServiceBase snapshotService, boolean isConstructorMode) {
        logger.info("Applying Amazon SQS Rules");
        // The applier is kept in a field, and bind is called before apply.
        ruleApplier = new SQSRuleApplier(bciEngine);
        ruleApplier.bind();
        ruleApplier.apply();
    }

    @Override
    protected String getName() {
        return "SQSExitPointDelegate";
    }
}
