/*
 * Ties web-service entry-point configuration to the WebServiceEntryPointRuleApplier, which
 * instruments the supported web-service frameworks. Each reconfigure or transient
 * business-transaction callback first lets the base class record the new state. Then, only once
 * the delegate is started, it copies that state into the rule applier and calls applyRules so
 * instrumentation follows the change. init builds the naming configuration that
 * initTransactionAcceptor later passes to the WebServiceTransactionAcceptor, so init has to run
 * before the acceptor is created. _start hands the start-up state to the rule applier and applies
 * rules straight away.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AJavaEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.LazyTransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.IEntryPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.INamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.IServiceEndpointDetector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.exception.ConfigurationException;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.config.naming.WebServiceNamingSchemeParser;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.transactiondefinition.config.xml.IMatchPointRuleParser;
import com.fenvetra.ee.transactiondefinition.config.xml.webservices.WebServiceMatchRuleParser;

import dagger.Lazy;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Extends the AJavaEntryPointDelegate class to provide matchrules and snapshot creation
 * specific to Java Web Service calls.
 */
@Singleton
public class WebServiceEntryPointDelegate extends AJavaEntryPointDelegate {
    /**
     * Shared singleton that holds the current configurations and does the actual instrumentation;
     * every reconfigure path ends in its applyRules.
     */
    private WebServiceEntryPointRuleApplier webServiceRuleApplier;
    private INamingSchemeParser webServiceNamingSchemeParser;
    /**
     * Null until init runs; each transaction acceptor constructor receives whatever value this
     * holds at that moment.
     */
    private WebServiceNamingConfiguration webServiceNamingConfiguration;

    /**
     * Injection constructor: the monitoring service arrives as a Lazy, so it is only resolved when
     * initTransactionAcceptor calls get().
     */
    @Inject
    public WebServiceEntryPointDelegate(Lazy<TransactionMonitoringService> transactionMonitoringService, WebServiceEntryPointRuleApplier webServiceEntryPointRuleApplier, WebServiceNamingSchemeParser webServiceNamingSchemeParser) {
        super(transactionMonitoringService);
        webServiceRuleApplier = webServiceEntryPointRuleApplier;
        this.webServiceNamingSchemeParser = webServiceNamingSchemeParser;
    }

    /**
     * Test constructor that takes a concrete monitoring service, wraps it in
     * LazyTransactionMonitoringService, and installs a WebServiceTransactionAcceptor at once with
     * the extra collaborators instead of going through initTransactionAcceptor.
     */
    @VisibleForTesting
    protected WebServiceEntryPointDelegate(final TransactionMonitoringService transactionMonitoringService, final AgentProperties agentProperties,
                                           final IServiceEndpointDetector sepDelegate,
                                           final IAgentSchedulerManager agentSchedulerManager, WebServiceEntryPointRuleApplier webServiceEntryPointRuleApplier, WebServiceNamingSchemeParser webServiceNamingSchemeParser) {
        super(new LazyTransactionMonitoringService(transactionMonitoringService));
        webServiceRuleApplier = new WebServiceEntryPointRuleApplier();
        this.txAcceptor.set(new WebServiceTransactionAcceptor(transactionMonitoringService.getTransactionMonitorInstance(), webServiceNamingConfiguration, agentProperties, sepDelegate, agentSchedulerManager));
        this.webServiceRuleApplier = webServiceEntryPointRuleApplier;
        this.webServiceNamingSchemeParser = webServiceNamingSchemeParser;
    }

    @Override
    protected String getEntryPointTagName() {
        // Name of the configuration element under which web-service entry points are listed.
        return "web-service-entry-points";
    }

    @Override
    protected IMatchPointRuleParser getMatchRuleParser() {
        // Returns a new parser on each call, one that reads web-service specific match rules.
        return new WebServiceMatchRuleParser();
    }

    @Override
    public INamingSchemeParser getNamingSchemeParser() {
        return this.webServiceNamingSchemeParser;
    }

    @Override
    protected void initTransactionAcceptor() {
        // Uses the naming configuration built in init; the Lazy monitoring service is resolved
        // here on first use.
        this.txAcceptor.set(new WebServiceTransactionAcceptor(transactionMonitoringService.get().getTransactionMonitorInstance(), webServiceNamingConfiguration));
    }

    @Override
    public void reconfigure(final IEntryPointConfiguration configuration) throws ConfigurationException {
        // The base class stores the new transaction config first, so getTransactionConfig below
        // returns the updated value.
        super.reconfigure(configuration);
        // Before start the applier has no framework appliers yet, so the config is only kept by
        // the base class and reaches the applier later through _start.
        if (this.isStarted()) {
            webServiceRuleApplier.setTransactionMatchPointConfig(getTransactionConfig());
            webServiceRuleApplier.applyRules();
        }
    }

    @Override
    public void reconfigureServiceEndPoints(List<ServiceEndpointDefinition> serviceEndpointDefinitions) {
        // After the base class records the definitions, getServiceEndPointConfig yields the
        // updated endpoint configuration for the applier.
        super.reconfigureServiceEndPoints(serviceEndpointDefinitions);
        if (this.isStarted()) {
            webServiceRuleApplier.setServiceEndPointConfig(getServiceEndPointConfig());
            webServiceRuleApplier.applyRules();
        }
    }

    @Override
    public void reconfigureServiceEndpointMatchConfig(List<ServiceEndpointMatchConfig> serviceEndpointMatchConfigs) {
        // Match-config changes feed the same endpoint configuration as definition changes, so both
        // paths push it to the applier in the same way.
        super.reconfigureServiceEndpointMatchConfig(serviceEndpointMatchConfigs);
        if (this.isStarted()) {
            webServiceRuleApplier.setServiceEndPointConfig(getServiceEndPointConfig());
            webServiceRuleApplier.applyRules();
        }
    }

    @Override
    public void init(IServiceConfig serviceConfig, IConfigManager configManager) {
        // JAX-RS settings from the service config properties are applied through the injector
        // before the naming configuration is built.
        LifeCycleManager.getInjector().getJaxRsConfiguration().applyInitialConfigProperties(serviceConfig.getConfigProperties());
        webServiceNamingConfiguration = new WebServiceNamingConfiguration(serviceConfig, configManager);
    }

    @Override
    public void stop() {
        // Stopping is not supported; any call throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public void onTransientBTConfigChange(TransactionMatchPointConfig config) {
        // A transient business-transaction config is pushed and applied at once; before start it
        // is ignored.
        if (this.isStarted()) {
            webServiceRuleApplier.setTransientBTMatchPointConfig(config);
            webServiceRuleApplier.applyRules();
        }
    }

    @Override
    public void onTransientBTSessionEnd() {
        if (this.isStarted()) {
            // Rules are not reapplied here; the next applyRules call sees the cleared transient
            // config.
            webServiceRuleApplier.setTransientBTMatchPointConfig(null);
        }
    }

    @Override
    protected void _start(DynamicRulesManager dynamicRulesManager, IBCIEngineService bciEngine, ITransactionSnapshotServiceBase snapshotService, TransactionMatchPointConfig transactionMatchPointConfig, ServiceEndPointConfiguration serviceEndPointConfiguration) {
        // start only creates the framework appliers and stores both configs, so applyRules must
        // follow for anything to be instrumented.
        webServiceRuleApplier.start(dynamicRulesManager, bciEngine, snapshotService, transactionMatchPointConfig, serviceEndPointConfiguration);
        webServiceRuleApplier.applyRules();
    }

}
