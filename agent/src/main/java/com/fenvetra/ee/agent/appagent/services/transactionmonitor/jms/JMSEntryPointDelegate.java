/*
 * Plugs JMS and AMQP message consumption into transaction monitoring by extending the generic Java
 * entry-point delegate. init hands service configuration to the rule applier. _start stores the
 * bytecode engine, starts the applier, then pushes the current transaction and service endpoint
 * configs into the static JMSEntryPointDelegateHelper and has it apply the RabbitMQ and Spring
 * AMQP rules. Each later reconfiguration call refreshes the helper's config and reapplies those
 * rules against the stored engine. Transient business-transaction changes go straight to the rule
 * applier once the delegate has started.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AJavaEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.IEntryPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.INamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.config.naming.JMSNamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.exception.ConfigurationException;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.transactiondefinition.config.xml.IMatchPointRuleParser;
import com.fenvetra.ee.transactiondefinition.config.xml.jms.MessageMatchRuleParser;

import dagger.Lazy;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JMSEntryPointDelegate extends AJavaEntryPointDelegate
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jms.JMSEntryPointDelegate");

    /**
     * Kept so the reconfiguration methods can reapply helper rules with the same engine; it is
     * assigned only in _start, so it holds null until then.
     */
    private IBCIEngineService bciEngine;
    private final JMSEntryPointRuleApplier jmsEntryPointRuleApplier;
    private final JMSNamingSchemeParser jmsNamingSchemeParser;
    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public JMSEntryPointDelegate(Lazy<TransactionMonitoringService> transactionMonitoringService,
                                 JMSEntryPointRuleApplier jmsEntryPointRuleApplier,
                                 JMSNamingSchemeParser jmsNamingSchemeParser,
                                 TraceContextConfiguration traceContextConfiguration)
    {
        super(transactionMonitoringService);
        this.jmsEntryPointRuleApplier = jmsEntryPointRuleApplier;
        this.jmsNamingSchemeParser = jmsNamingSchemeParser;
        this.traceContextConfiguration = traceContextConfiguration;
    }

    @Override
    public void init(IServiceConfig serviceConfig, IConfigManager configManager)
    {
        // Only the rule applier receives the service config and config manager; the delegate keeps
        // neither.
        jmsEntryPointRuleApplier.init(serviceConfig, configManager);
    }

    protected IMatchPointRuleParser getMatchRuleParser()
    {
        // A new parser is built on every call rather than one shared instance being returned.
        return new MessageMatchRuleParser();
    }

    public INamingSchemeParser getNamingSchemeParser()
    {
        return jmsNamingSchemeParser;
    }

    protected void initTransactionAcceptor()
    {
        // Builds the JMS acceptor, then makes sure the helper's RabbitMQ and Spring AMQP acceptors
        // exist, all built from the same transaction monitor and tracing configuration; the
        // monitoring service is first resolved here through the Lazy handle, not at construction.
        txAcceptor.set(new JMSTransactionAcceptor(
            transactionMonitoringService.get().getTransactionMonitorInstance(), traceContextConfiguration));
        JMSEntryPointDelegateHelper.initAcceptors(
            transactionMonitoringService.get().getTransactionMonitorInstance(), traceContextConfiguration);
    }

    protected String getEntryPointTagName()
    {
        return "jms-entry-points";
    }

    @Override
    public void reconfigure(IEntryPointConfiguration configuration) throws ConfigurationException
    {
        // The superclass reconfiguration runs before getTransactionConfig is read, so the helper
        // gets the config as it stands after that call; before start nothing is pushed, because
        // _start pushes the current config itself.
        super.reconfigure(configuration);

        if(isStarted())
        {
            JMSEntryPointDelegateHelper.setTransactionMatchPointConfig(getTransactionConfig());
            JMSEntryPointDelegateHelper.applyRules(bciEngine);
        }
    }

    @Override
    public void reconfigureServiceEndPoints(
        List<ServiceEndpointDefinition> serviceEndpointDefinitions)
    {
        // The endpoint config is refreshed and the helper rules reapplied on every call, without
        // the isStarted guard that reconfigure uses.
        super.reconfigureServiceEndPoints(serviceEndpointDefinitions);
        JMSEntryPointDelegateHelper.setServiceEndPointConfig(getServiceEndPointConfig());
        JMSEntryPointDelegateHelper.applyRules(bciEngine);
    }

    @Override
    public void reconfigureServiceEndpointMatchConfig(
        List<ServiceEndpointMatchConfig> serviceEndpointMatchConfigs)
    {
        // Same sequence as reconfigureServiceEndPoints, driven by endpoint match settings instead
        // of endpoint definitions.
        super.reconfigureServiceEndpointMatchConfig(serviceEndpointMatchConfigs);
        JMSEntryPointDelegateHelper.setServiceEndPointConfig(getServiceEndPointConfig());
        JMSEntryPointDelegateHelper.applyRules(bciEngine);
    }

    protected void _start(DynamicRulesManager dynamicRulesManager, IBCIEngineService bciEngine,
        ITransactionSnapshotServiceBase snapshotService,
        TransactionMatchPointConfig transactionMatchPointConfig,
        ServiceEndPointConfiguration serviceEndPointConfiguration)
    {
        // Stored before anything else so that later reconfiguration calls reuse this engine.
        this.bciEngine = bciEngine;
        jmsEntryPointRuleApplier.start(dynamicRulesManager, bciEngine, snapshotService, transactionMatchPointConfig,
            serviceEndPointConfiguration);
        
        // Both helper configs are set before applyRules, so rules are applied only once the helper
        // holds the current values.
        JMSEntryPointDelegateHelper.setTransactionMatchPointConfig(getTransactionConfig());
        JMSEntryPointDelegateHelper.setServiceEndPointConfig(getServiceEndPointConfig());
        JMSEntryPointDelegateHelper.applyRules(bciEngine);
    }

    @Override
    public void stop()
    {
        // Stopping is not supported: every call throws.
        throw new UnsupportedOperationException();
    }

    public void onTransientBTConfigChange(TransactionMatchPointConfig config)
    {
        // Transient config changes are ignored until the delegate has started; once started, the
        // applier takes the new config and reapplies its rules immediately.
        if(isStarted())
        {
            jmsEntryPointRuleApplier.setTransientBTMatchPointConfig(config);
            jmsEntryPointRuleApplier.applyRules();
        }
    }

    public void onTransientBTSessionEnd()
    {
        if(isStarted())
        {
            // Only the transient config is cleared; unlike onTransientBTConfigChange, no
            // applyRules call follows.
            this.jmsEntryPointRuleApplier.setTransientBTMatchPointConfig(null);
        }
    }
}
