/*
 * A singleton entry-point delegate for Spring bean entry points, built around a SpringRuleApplier.
 * The constructor connects the applier to the inherited entry-point detection observable. init is
 * forwarded to the applier, and _start gives it the runtime services before applying rules. Each
 * reconfiguration hook lets the base class store the new settings first. Only once the delegate
 * has started does it push those settings into the applier and reapply rules, so changes made
 * before start are only stored. BeanResolveInterceptor reaches the same applier through the
 * package-private getter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans;

import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AJavaEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.IEntryPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.INamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.exception.ConfigurationException;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans.config.naming.SpringBeanNamingSchemeParser;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.transactiondefinition.config.xml.IMatchPointRuleParser;
import com.fenvetra.ee.transactiondefinition.config.xml.spring.beans.SpringBeanMatchRuleParser;

import dagger.Lazy;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SpringBeanEntryPointDelegate extends AJavaEntryPointDelegate {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.SpringBeanEntryPointDelegate");
    
    private SpringRuleApplier springRuleApplier;

    private SpringBeanNamingSchemeParser springBeanNamingSchemeParser;

    /**
     * The base constructor runs first, so the inherited entryPointDetection field is available
     * before the applier is wired to it.
     */
    @Inject
    public SpringBeanEntryPointDelegate(Lazy<TransactionMonitoringService> transactionMonitoringService, SpringRuleApplier ruleApplier, SpringBeanNamingSchemeParser springBeanNamingSchemeParser) {
        super(transactionMonitoringService);
        springRuleApplier = ruleApplier;
        springRuleApplier.setEntryPointDetectionObservable(entryPointDetection);
        this.springBeanNamingSchemeParser = springBeanNamingSchemeParser;
    }

    @Override
    public void init(IServiceConfig serviceConfig, IConfigManager configManager) {
        springRuleApplier.init(serviceConfig, configManager);
    }

    @Override
    protected String getEntryPointTagName() {
        return "spring-bean-entry-points";
    }

    /**
     * A new parser is created on every call. The naming parser, by contrast, is the single
     * injected instance.
     */
    @Override
    protected IMatchPointRuleParser getMatchRuleParser() {
        return new SpringBeanMatchRuleParser();
    }

    @Override
    public INamingSchemeParser getNamingSchemeParser() {
        return this.springBeanNamingSchemeParser;
    }
    
    /**
     * The acceptor is set only when an injector is available. Otherwise txAcceptor keeps its
     * current value.
     */
    protected void initTransactionAcceptor() {
        final ServiceComponent daggerInjector = LifeCycleManager.getInjector();
        if (daggerInjector != null) {
            txAcceptor.set(daggerInjector.springBeanTransactionAcceptor());
        }
    }
    
    /**
     * Order matters here. start gives the applier its rules manager, BCI engine, snapshot service
     * and configs, and applyRules then uses them.
     */
    public void _start(DynamicRulesManager dynamicRulesManager, IBCIEngineService bciEngine, ITransactionSnapshotServiceBase snapshotService, TransactionMatchPointConfig transactionMatchPointConfig, ServiceEndPointConfiguration serviceEndPointConfiguration) {

        springRuleApplier.start(dynamicRulesManager, bciEngine, snapshotService, transactionMatchPointConfig, serviceEndPointConfiguration);

        springRuleApplier.applyRules();
    }
    
    /**
     * super runs first so that getTransactionConfig returns the new configuration. Before start,
     * the change is only stored.
     */
    public void reconfigure(IEntryPointConfiguration configuration) throws ConfigurationException {
        super.reconfigure(configuration);
        if(isStarted()) {
            springRuleApplier.setMatchPointConfig(getTransactionConfig());
            springRuleApplier.applyRules();
        }
    }

    /**
     * Updates the stored endpoint definitions, then refreshes the applier's endpoint config and
     * reapplies rules.
     */
    public void reconfigureServiceEndPoints(List<ServiceEndpointDefinition> serviceEndpointDefinitions) {
        super.reconfigureServiceEndPoints(serviceEndpointDefinitions);
        if(isStarted()) {
            springRuleApplier.setServiceEndPointConfig(getServiceEndPointConfig());
            springRuleApplier.applyRules();
        }
    }

    /**
     * Same sequence as the endpoint definitions hook, but triggered by changed match configs.
     */
    public void reconfigureServiceEndpointMatchConfig(List<ServiceEndpointMatchConfig> serviceEndpointMatchConfigs) {
        super.reconfigureServiceEndpointMatchConfig(serviceEndpointMatchConfigs);
        if(isStarted()) {
            springRuleApplier.setServiceEndPointConfig(getServiceEndPointConfig());
            springRuleApplier.applyRules();
        }
    }

    /**
     * Before start, the transient config is ignored. This class does not store it anywhere.
     */
    @Override
    public void onTransientBTConfigChange(TransactionMatchPointConfig config) {
        if(isStarted()) {
            springRuleApplier.setTransientBTMatchPointConfig(config);
            springRuleApplier.applyRules();
        }
    }

    /**
     * Clearing the transient config does not reapply rules. The next applyRules call runs without
     * it.
     */
    @Override
    public void onTransientBTSessionEnd() {
        if(isStarted()) {
            springRuleApplier.setTransientBTMatchPointConfig(null);
        }
    }

    /**
     * This delegate cannot be stopped. Any call throws UnsupportedOperationException.
     */
    @Override
    public void stop() {
        throw new UnsupportedOperationException();
    }

    /**
     * Package-private. BeanResolveInterceptor's constructor reads it to obtain the applier.
     */
    SpringRuleApplier getRuleApplier() {
        return springRuleApplier;
    }

}
