/*
 * Connects servlet entry-point monitoring to the shared Java entry-point lifecycle, with
 * ServletRuleApplier doing the rule work. The superclass keeps transaction and service-endpoint
 * configuration, and each change is forwarded to the applier and its rules reapplied. The applier
 * is set up by init() and then by _start, which binds interceptors and applies rules only when the
 * transaction config is enabled. The reconfigure and transient-BT callbacks leave the applier
 * untouched until isStarted() is true. Match rules use a new ServletMatchRuleParser on each call,
 * while naming uses the single injected parser.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AJavaEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.IEntryPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.INamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.ServletNamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.exception.ConfigurationException;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.transactiondefinition.config.xml.IMatchPointRuleParser;
import com.fenvetra.ee.transactiondefinition.config.xml.http.servlet.ServletMatchRuleParser;

import dagger.Lazy;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Delegate class for setting up servlet monitoring.
 */
@Singleton
public class ServletEntryPointDelegate extends AJavaEntryPointDelegate {

    private static final IADLogger logger =
    	    ADLoggerFactory.getLogger("com.fenvetra.ServletEntryPointDelegate");
    private final ServletRuleApplier servletRuleApplier;
    private final ServletNamingSchemeParser servletNamingSchemeParser;
    private final TraceContextConfiguration traceContextConfiguration;

    /**
     * The monitoring service arrives as a Lazy, so it is resolved only on its first get(), which
     * in this class happens in initTransactionAcceptor.
     */
    @Inject
    public ServletEntryPointDelegate(Lazy<TransactionMonitoringService> transactionMonitoringService,
                                     ServletRuleApplier servletRuleApplier,
                                     ServletNamingSchemeParser servletNamingSchemeParser,
                                     TraceContextConfiguration traceContextConfiguration) {
        super(transactionMonitoringService);
        this.servletRuleApplier = servletRuleApplier;
        this.servletNamingSchemeParser = servletNamingSchemeParser;
        this.traceContextConfiguration = traceContextConfiguration;

    }

    @Override
    public void init(IServiceConfig serviceConfiguration, IConfigManager configManager) {
        // Initialization goes entirely to the applier; no superclass init is invoked here.
        servletRuleApplier.init(serviceConfiguration, configManager);
    }
    
    @Override
    protected IMatchPointRuleParser getMatchRuleParser() {
        // A fresh parser is built on every call, unlike the naming-scheme parser, which is one
        // injected instance.
        return new ServletMatchRuleParser();
    }

    @Override
    public INamingSchemeParser getNamingSchemeParser() {
    	return servletNamingSchemeParser;
    }
    
    
    @Override
    protected void initTransactionAcceptor() {
    	// The acceptor pairs the monitor instance from the lazily resolved service with the
    	// trace-context settings.
    	txAcceptor.set(new ServletTransactionAcceptor(transactionMonitoringService.get().getTransactionMonitorInstance(), traceContextConfiguration));
    }


    @Override
    public void reconfigure(IEntryPointConfiguration configuration) throws ConfigurationException {
        // The superclass handles the new configuration before getTransactionConfig() is read for
        // the applier below.
        super.reconfigure(configuration);
        // Before start, changes stop at the superclass; _start later hands the applier its initial
        // configuration.
        if (isStarted()) {
            servletRuleApplier.setTransactionMatchPointConfig(getTransactionConfig());
            servletRuleApplier.applyRules();
        }
    }

    @Override
    public void reconfigureServiceEndPoints(List<ServiceEndpointDefinition> serviceEndpointDefinitions) {
        super.reconfigureServiceEndPoints(serviceEndpointDefinitions);
        if (isStarted()) {
            servletRuleApplier.setServiceEndPointConfig(getServiceEndPointConfig());
            servletRuleApplier.applyRules();
        }
    }


    @Override
    public void reconfigureServiceEndpointMatchConfig(List<ServiceEndpointMatchConfig> serviceEndpointMatchConfigs) {
        // Endpoint definitions and match configs both surface through getServiceEndPointConfig(),
        // so both paths push that same object and reapply.
        super.reconfigureServiceEndpointMatchConfig(serviceEndpointMatchConfigs);
        if (isStarted()) {
            servletRuleApplier.setServiceEndPointConfig(getServiceEndPointConfig());
            servletRuleApplier.applyRules();
        }
    }

    @Override
    public void onTransientBTConfigChange(TransactionMatchPointConfig txBciConfig) {
        // Transient configuration lives only in the applier; a change that arrives before start is
        // dropped and not stored for later.
        if (isStarted()) {
            servletRuleApplier.setTransientBTMatchPointConfig(txBciConfig);
            servletRuleApplier.applyRules();
        }
    }

    @Override
    public void onTransientBTSessionEnd() {
        if (isStarted()) {
            // Clearing does not call applyRules, so rules already applied stay in place until the
            // next apply.
            servletRuleApplier.setTransientBTMatchPointConfig(null);
        }
    }

    @Override
    protected String getEntryPointTagName() {
        return "servlet-entry-points";
    }

    @Override
    protected void _start(DynamicRulesManager dynamicRulesManager, IBCIEngineService aBCIEngine, ITransactionSnapshotServiceBase aTransactionSnapshotService, TransactionMatchPointConfig anInitialTransactionConfig, ServiceEndPointConfiguration aServiceEndPointConfiguration) {
        // The enabled flag comes from the superclass's transaction config, read before the applier
        // starts, not from anInitialTransactionConfig.
        boolean serviceEnabled = getTransactionConfig().isEnabled();
        servletRuleApplier.start(dynamicRulesManager, aBCIEngine, aTransactionSnapshotService, anInitialTransactionConfig, aServiceEndPointConfiguration);
        // Interceptors are bound even when monitoring is disabled; only the initial apply() is
        // skipped, and later reconfigure calls still run applyRules().
        servletRuleApplier.bindInterceptors();
        logger.info("Servlet monitoring enabled = " + serviceEnabled);
        if (serviceEnabled) {
            servletRuleApplier.apply();
        }
    }

    @Override
    public void stop() {
        // Stopping is not supported; every call throws.
        throw new UnsupportedOperationException();

    }

}
