/*
 * Configures and starts S3 exit-point monitoring. configureInternal initializes each backend
 * discovery config and hands the list to the shared S3BackendResolver, while start builds the S3
 * rule applier that installs the instrumentation.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.s3;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.IExitPointConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.ArrayList;
import java.util.List;

public class S3ExitPointDelegate extends AExitPointDelegate
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.amazon.s3S3ExitPointDelegate");


    /**
     * Null until start runs; each start call replaces it with a new applier.
     */
    private S3RuleApplier ruleApplier;


    protected void configureInternal(IExitPointConfiguration configuration, boolean isInitialConfiguration)
    {
        // The list is new, but its elements are the same config objects, each initialized in place
        // by init before the resolver sees it.
        List<AgentBackendDiscoveryConfig> newConfigs = new ArrayList<AgentBackendDiscoveryConfig>(configuration.getBackendDiscoveryConfig().size());
        for (AgentBackendDiscoveryConfig config : configuration.getBackendDiscoveryConfig()) {
            config.init();
            newConfigs.add(config);
        }
        // isInitialConfiguration is passed through unchanged so the resolver can tell the first
        // configuration from later updates.
        S3BackendResolver.getInstance().setDiscoveryConfig(newConfigs, isInitialConfiguration);
    }

    /**
     * Creates the S3 rule applier and applies the S3 instrumentation rules.
     */
    public void start(final IBCIEngineService bciEngine, final ITransactionSnapshotServiceBase snapshotService, final boolean isConstructorMode)
    {
        logger.info("Applying Amazon S3 Rules");
        // Binding happens before the rules are applied.
        ruleApplier = new S3RuleApplier(bciEngine);
        ruleApplier.bind();
        ruleApplier.apply();
    }

    @Override
    protected String getName()
    {
        return "S3ExitPointDelegate";
    }
}
