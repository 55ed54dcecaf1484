/*
 * Wires HTTP exit-point instrumentation into the agent. configureInternal initializes each backend
 * discovery config with the Java HTTP identity options and property map, then hands the list to
 * the shared HTTPBackendResolver. start saves the bytecode engine and runs the parent start. It
 * then builds rule appliers for a series of HTTP client libraries, and each applier binds its
 * interceptors and applies its rules. Appliers that come from the dependency injector are added
 * only when an injector exists.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfigDefaults;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.IExitPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV8AsyncHttpRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty.JettyV9AsyncHttpRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon.RibbonAsyncHttpRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11.Java11AsyncClientRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient.AsyncJerseyClientRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jruby.JRubyRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyRuleApplier;
import com.fenvetra.ee.controller.DefaultBackendDiscoveryConfigs;

import java.util.ArrayList;
import java.util.List;

public class HTTPExitPointDelegate extends AExitPointDelegate
{
    private IBCIEngineService bciEngine;

    @Override
    protected void configureInternal(IExitPointConfiguration configuration, boolean initialized)
    {
        // The list is sized to the incoming configs. Each config is initialized in place and the
        // same objects are collected, so the resolver receives them in their original order.
        List<AgentBackendDiscoveryConfig> newConfigs = new ArrayList<AgentBackendDiscoveryConfig>(configuration.getBackendDiscoveryConfig().size());
        for (AgentBackendDiscoveryConfig config : configuration.getBackendDiscoveryConfig()) {
            config.init(DefaultBackendDiscoveryConfigs.JAVA_HTTP_BACKEND_IDENTITY_OPTIONS, AgentBackendDiscoveryConfigDefaults.HTTP_IDENTIFICATION_PROPERTIES_MAP);
            newConfigs.add(config);
        }

        // The initialized flag passes through to the resolver unchanged.
        HTTPBackendResolver.getInstance().setDiscoveryConfig(newConfigs, initialized);
    }

    @Override
    public void start(IBCIEngineService bciEngine, ITransactionSnapshotServiceBase snapshotService,
            boolean usingConstructorMode)
    {
        this.bciEngine = bciEngine;
        // The parent start runs before any applier is created, so whatever it sets up is in place
        // when the rules are applied.
        super.start(bciEngine, snapshotService, usingConstructorMode);

        // A capacity of 16 holds the eight fixed appliers plus the six injected ones without
        // growing.
        final List<IRuleApplier> ruleSetAppliers = new ArrayList<IRuleApplier>(16);
        
        ruleSetAppliers.add(new AsyncJerseyClientRuleApplier(bciEngine));
        ruleSetAppliers.add(new HTTPCorrelationRuleApplier(bciEngine));
        ruleSetAppliers.add(new Java11AsyncClientRuleApplier(bciEngine));
        ruleSetAppliers.add(new JRubyRuleApplier(bciEngine));
        ruleSetAppliers.add(new JettyV8AsyncHttpRuleApplier(bciEngine));
        ruleSetAppliers.add(new JettyV9AsyncHttpRuleApplier(bciEngine));
        ruleSetAppliers.add(new NettyRuleApplier(bciEngine));
        // Of the appliers built here, only the Ribbon one receives the constructor-mode flag.
        ruleSetAppliers.add(new RibbonAsyncHttpRuleApplier(bciEngine, usingConstructorMode));

        // With no injector, the six injected appliers are skipped and only the eight built above
        // are applied.
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null) {
            ruleSetAppliers.add(dagger.ningAsyncHttpRuleApplier());
            ruleSetAppliers.add(dagger.okHttpRuleApplier());
            ruleSetAppliers.add(dagger.nettyV4ExitRuleApplier());
            ruleSetAppliers.add(dagger.reactorNettyExitRuleApplier());
            ruleSetAppliers.add(dagger.webClientSpringRuleApplier());
            ruleSetAppliers.add(dagger.http4SExitRuleApplier());
        }

        for (IRuleApplier ruleSetApplier : ruleSetAppliers)
        {
            // Injector results are added without a check, so a null entry is skipped here instead
            // of stopping the loop.
            if (ruleSetApplier != null) {
                // For each applier, interceptors are bound before its rules are applied, and
                // appliers are handled in list order.
                ruleSetApplier.bindInterceptors();
                ruleSetApplier.apply();
            }
        }
    }

    @Override
    protected String getName()
    {
        return "HTTPExitPointDelegate";
    }
}
