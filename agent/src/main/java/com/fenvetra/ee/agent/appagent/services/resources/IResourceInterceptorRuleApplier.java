/*
 * Declares the steps for resource interceptor rules, in order: init takes the service
 * configuration and config manager, start takes the bytecode engine and snapshot services, then
 * applyRules and bindInterceptors follow.
 */
package com.fenvetra.ee.agent.appagent.services.resources;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;

/**
 * This interface defines the contract for applying resource interceptor rules and binding the interceptors.
 */
public interface IResourceInterceptorRuleApplier
{
    void init(IServiceConfig serviceConfig, IConfigManager configManager);
    void start(IBCIEngineService bciEngineService,
               ITransactionSnapshotServiceBase snapshotService);

    void applyRules();

    void bindInterceptors();
}
