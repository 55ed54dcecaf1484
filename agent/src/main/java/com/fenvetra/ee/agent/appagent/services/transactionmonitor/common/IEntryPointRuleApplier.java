/*
 * Contract for applying entry-point rules. init takes the service and configuration settings.
 * start hands over the dynamic rules manager, BCI engine, snapshot service, match-point
 * configuration and service end-point configuration, and applyRules applies the rules.
 * setTransientBTMatchPointConfig supplies a match-point configuration separately from start.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

/**
 * Interface to process Rules for Entry Points.
 *
 */
public interface IEntryPointRuleApplier {


    public void init(IServiceConfig serviceConfig, IConfigManager configManager);

    public void start(DynamicRulesManager dynamicRulesManager, IBCIEngineService bciEngine,
                      ITransactionSnapshotServiceBase snapshotService, TransactionMatchPointConfig matchPointConfig,
                      ServiceEndPointConfiguration endPointConfiguration);

    public void applyRules();

    void setTransientBTMatchPointConfig(TransactionMatchPointConfig matchPointConfig);
}
