package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;

/**
 * Applies the instrumentation rules of one family of exit calls (JDBC drivers, DB2, ...): init
 * reads the service configuration, start keeps the engine and snapshot service, and applyRules
 * hands the rules to the BCI engine (again whenever the configuration changes).
 */
public interface IExitPointRuleApplier {

    /**
     * Reads the service configuration; start and applyRules come after it.
     */
    void init(IServiceConfig serviceConfig, IConfigManager configManager);

    /**
     * Keeps the engine and snapshot service so applyRules can hand rules to the engine later
     * without them being passed again.
     */
    void start(IBCIEngineService bciEngine, ITransactionSnapshotServiceBase snapshotService);

    /**
     * Can run again on every configuration change, so handing the same rules over twice must be
     * acceptable.
     */
    void applyRules();
}
