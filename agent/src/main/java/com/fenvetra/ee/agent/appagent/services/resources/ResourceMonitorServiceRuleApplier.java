/*
 * Drives the Java and Apache interceptor rule appliers through four phases: bind interceptors,
 * init with config, start with the BCI engine, then apply rules. Each phase finishes for both
 * appliers before the next one begins, so every applier is initialized before any is started.
 */
package com.fenvetra.ee.agent.appagent.services.resources;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.resources.apache.ApacheResourceInterceptorRuleApplier;
import com.fenvetra.ee.agent.appagent.services.resources.java.JavaResourceInterceptorRuleApplier;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ResourceMonitorServiceRuleApplier
{
    private final IConfigManager configManager;
    private final IBCIEngineService bciEngine;
    private final JavaResourceInterceptorRuleApplier javaResourceInterceptorRuleApplier;
    private final ApacheResourceInterceptorRuleApplier apacheResourceInterceptorRuleApplier;

    @Inject
    public ResourceMonitorServiceRuleApplier(IConfigManager configManager, IBCIEngineService bciEngine,
        JavaResourceInterceptorRuleApplier javaResourceInterceptorRuleApplier,
        ApacheResourceInterceptorRuleApplier apacheResourceInterceptorRuleApplier)
    {
        this.configManager = configManager;
        this.bciEngine = bciEngine;
        this.javaResourceInterceptorRuleApplier = javaResourceInterceptorRuleApplier;
        this.apacheResourceInterceptorRuleApplier = apacheResourceInterceptorRuleApplier;
    }

    public void applyRules(IServiceConfig serviceConfig)
    {
        // The Java applier is added first, so it runs first within each phase.
        List<IResourceInterceptorRuleApplier> listOfRuleAppliers = new ArrayList<IResourceInterceptorRuleApplier>();
        listOfRuleAppliers.add(javaResourceInterceptorRuleApplier);
        listOfRuleAppliers.add(apacheResourceInterceptorRuleApplier);
        for (IResourceInterceptorRuleApplier ruleApplier : listOfRuleAppliers)
        {
            ruleApplier.bindInterceptors();
        }
        // Runs only after both have bound interceptors, so init can rely on bindings from either
        // applier.
        for (IResourceInterceptorRuleApplier ruleApplier : listOfRuleAppliers)
        {
            ruleApplier.init(serviceConfig, configManager);
        }
        // The second argument is passed as null for every applier.
        for (IResourceInterceptorRuleApplier ruleApplier : listOfRuleAppliers)
        {
            ruleApplier.start(bciEngine, null);
        }
        // An exception from any applier in an earlier loop propagates and skips all later phases
        // for both appliers.
        for (IResourceInterceptorRuleApplier ruleApplier : listOfRuleAppliers)
        {
            ruleApplier.applyRules();
        }
    }
}
