/*
 * Connects the SNS exit point to the agent's configure and start calls. Configuration updates are
 * initialized one by one and pushed into the shared SNSBackendResolver. start installs the SNS
 * rules through a new SNSRuleApplier, binding the interceptor before applying the rules.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sns;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.IExitPointConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.ArrayList;
import java.util.List;

public class SNSExitPointDelegate extends AExitPointDelegate {
   private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.amazon.snsSNSExitPointDelegate");

   private SNSRuleApplier ruleApplier;

    @Override
    protected void configureInternal(IExitPointConfiguration configuration, boolean initialize) {
        // Sized to the incoming list; the resolver receives this new list rather than the
        // configuration's own collection.
        List<AgentBackendDiscoveryConfig> newConfigs = new ArrayList<AgentBackendDiscoveryConfig>(configuration.getBackendDiscoveryConfig().size());

        for (AgentBackendDiscoveryConfig config : configuration.getBackendDiscoveryConfig()) {
            // Each config is initialized before the resolver receives it.
            config.init();
            newConfigs.add(config);
        }
        // The initialize flag is passed to the resolver unchanged.
        SNSBackendResolver.getInstance().setDiscoveryConfig(newConfigs, initialize);
    }

    @Override
    public void start(IBCIEngineService bciEngine, ITransactionSnapshotServiceBase snapshotService, boolean isConstructorMode) {
        logger.info("Applying Amazon SNS Rules");
        // A new applier is created on every start; isConstructorMode is not used.
        ruleApplier = new SNSRuleApplier(bciEngine);
        // bind runs first, so the interceptor instance is registered before the rules that name
        // its class are applied.
        ruleApplier.bind();
        ruleApplier.apply();
    }

    @Override
    protected String getName() {
        return "SNSExitPointDelegate";
    }
}
