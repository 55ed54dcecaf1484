/*
 * Connects the JDBC exit point to its configuration and its two rule appliers, the general JDBC
 * one and the DB2 one. init sets up the JDBC configuration, then each applier, then registers the
 * delegate for config property changes. start hands the BCI engine and snapshot service to each
 * applier and applies its rules right away. configureInternal prepares the backend discovery
 * configs with JDBC defaults and passes them to the shared JDBCHostResolver.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfigDefaults;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.IExitPointConfiguration;
import com.fenvetra.ee.controller.DefaultBackendDiscoveryConfigs;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JDBCExitPointDelegate extends AExitPointDelegate {

    private final JDBCRulesApplier jdbcRulesApplier;
    private final DB2RuleApplier db2RuleApplier;
    private final JDBCConfiguration jdbcConfiguration;

    @Inject
    public JDBCExitPointDelegate(final JDBCRulesApplier jdbcRulesApplier, final DB2RuleApplier db2RuleApplier, final JDBCConfiguration jdbcConfiguration) {
        this.jdbcRulesApplier = jdbcRulesApplier;
        this.db2RuleApplier = db2RuleApplier;
        this.jdbcConfiguration = jdbcConfiguration;
    }

    @Override
    public void init(IServiceConfig serviceConfig, IConfigManager cm) {
        jdbcConfiguration.init(serviceConfig);
        jdbcRulesApplier.init(serviceConfig, cm);
        db2RuleApplier.init(serviceConfig, cm);
        cm.registerConfigPropertyChangeListener(this);
    }

    @Override
    protected void configureInternal(IExitPointConfiguration hostIdConfiguration, boolean onServiceInit) {
        // Each discovery config is initialised in place with the JDBC identity options and
        // identification properties, then collected; onServiceInit is passed to the resolver
        // unchanged.
        List<AgentBackendDiscoveryConfig> configs = new ArrayList<AgentBackendDiscoveryConfig>(hostIdConfiguration.getBackendDiscoveryConfig().size());
        for (AgentBackendDiscoveryConfig backendConfig : hostIdConfiguration.getBackendDiscoveryConfig()) {
            backendConfig.init(DefaultBackendDiscoveryConfigs.JAVA_JDBC_BACKEND_IDENTITY_OPTIONS, AgentBackendDiscoveryConfigDefaults.JDBC_IDENTIFICATION_PROPERTIES_MAP);
            configs.add(backendConfig);
        }
        JDBCHostResolver.getInstance().setDiscoveryConfig(configs, onServiceInit);
    }

    @Override
    public void start(IBCIEngineService bciEngineService, ITransactionSnapshotServiceBase transactionSnapshotService, boolean mustBeFast) {
        jdbcRulesApplier.start(bciEngineService, transactionSnapshotService);
        // Applying rules right after start installs the instrumentation without waiting for a
        // configuration change.
        jdbcRulesApplier.applyRules();

        db2RuleApplier.start(bciEngineService, transactionSnapshotService);
        db2RuleApplier.applyRules();
    }

    @Override
    public void stop() {
        // Stopping is not supported; any call throws UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }


    @Override
    protected String getName() {
        return "JDBCExitPointDelegate";
    }
}
