/*
 * Base for resource rule appliers that keeps the collaborators later steps need. init stores the
 * service config and config manager, and start stores the bytecode engine. Each field stays null
 * until its method runs, so subclasses must not read them earlier.
 */
package com.fenvetra.ee.agent.appagent.services.resources;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;

public abstract class AResourceRuleApplier implements IResourceInterceptorRuleApplier {

    protected IServiceConfig           serviceConfig;
    protected IConfigManager        configManager;
    protected IBCIEngineService bciEngine;

    protected AResourceRuleApplier() {
    }

    public void init(IServiceConfig serviceConfig, IConfigManager configManager) {
        this.serviceConfig = serviceConfig;
        this.configManager = configManager;
    }

    /**
     * Only the bytecode engine is kept; the snapshot service argument is not stored.
     */
    public void start(IBCIEngineService bciEngine, ITransactionSnapshotServiceBase snapshotService) {
        this.bciEngine = bciEngine;
    }
}
