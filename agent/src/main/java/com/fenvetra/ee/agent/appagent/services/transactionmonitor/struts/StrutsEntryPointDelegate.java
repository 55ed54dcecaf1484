/*
 * Wires Struts action entry points into the transaction monitor by supplying the rule parser,
 * naming scheme parser and configuration tag name, and by creating the Struts transaction
 * acceptor. Each configuration change goes to the base delegate first. Once the delegate has
 * started, it is also pushed into the StrutsRuleApplier, followed by applyRules. Before start,
 * changes only update the base delegate, and _start later hands the applier its collaborators and
 * configuration and applies rules once.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.struts;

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
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.struts.config.naming.StrutsActionNamingSchemeParser;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointMatchConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.transactiondefinition.config.xml.IMatchPointRuleParser;
import com.fenvetra.ee.transactiondefinition.config.xml.struts.StrutsActionRuleParser;

import dagger.Lazy;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StrutsEntryPointDelegate extends AJavaEntryPointDelegate {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.StrutsEntryPointDelegate");

    /**
     * Receives every configuration this delegate forwards; applyRules is called after each set
     * except the transient session end.
     */
    private final StrutsRuleApplier strutsRuleApplier;

    private final StrutsActionNamingSchemeParser strutsActionNamingSchemeParser;


    @Inject
    public StrutsEntryPointDelegate(
            Lazy<TransactionMonitoringService> transactionMonitoringService,
            StrutsRuleApplier ruleApplier,
            StrutsActionNamingSchemeParser strutsActionNamingSchemeParser) {
        // The service is held as a Lazy and resolved only when get is called, as in
        // initTransactionAcceptor.
        super(transactionMonitoringService);
        this.strutsRuleApplier = ruleApplier;
        this.strutsActionNamingSchemeParser = strutsActionNamingSchemeParser;
    }


    @Override
    protected IMatchPointRuleParser getMatchRuleParser() {
        // A new parser is returned on every call.
        return new StrutsActionRuleParser();
    }

    @Override
    public INamingSchemeParser getNamingSchemeParser() {
        return this.strutsActionNamingSchemeParser;
    }

    @Override
    protected String getEntryPointTagName() {
        return "struts-action-entry-points";
    }

    @Override
    public void init(IServiceConfig serviceConfig, IConfigManager configManager) {
    }

    @Override
    public void reconfigure(IEntryPointConfiguration configuration) throws ConfigurationException {
        // The super call runs first so getTransactionConfig returns the new configuration before
        // it is forwarded.
        super.reconfigure(configuration);
        // Before start the applier is left untouched; _start supplies it with the configuration it
        // is passed.
        if (isStarted()) {
            strutsRuleApplier.setTransactionMatchPointConfig(getTransactionConfig());
            strutsRuleApplier.applyRules();
        }
    }

    @Override
    public void reconfigureServiceEndPoints(List<ServiceEndpointDefinition> serviceEndpointDefinitions) {
        super.reconfigureServiceEndPoints(serviceEndpointDefinitions);
        if (isStarted()) {
            // Both service-endpoint reconfigure paths forward the same combined
            // getServiceEndPointConfig result, whichever list changed.
            strutsRuleApplier.setServiceEndPointConfig(getServiceEndPointConfig());
            strutsRuleApplier.applyRules();
        }
    }

    @Override
    public void reconfigureServiceEndpointMatchConfig(List<ServiceEndpointMatchConfig> serviceEndpointMatchConfigs) {
        super.reconfigureServiceEndpointMatchConfig(serviceEndpointMatchConfigs);

        if (isStarted()) {
            strutsRuleApplier.setServiceEndPointConfig(getServiceEndPointConfig());
            strutsRuleApplier.applyRules();
        }
    }

    @Override
    protected void _start(DynamicRulesManager dynamicRulesManager, IBCIEngineService bciEngine, ITransactionSnapshotServiceBase snapshotService, TransactionMatchPointConfig transactionMatchPointConfig, ServiceEndPointConfiguration serviceEndPointConfiguration) {
        // The applier receives its collaborators and both configurations before the first
        // applyRules.
        strutsRuleApplier.start(dynamicRulesManager, bciEngine, snapshotService, transactionMatchPointConfig, serviceEndPointConfiguration);
        strutsRuleApplier.applyRules();
    }


    @Override
    public void onTransientBTConfigChange(TransactionMatchPointConfig config) {
        if (isStarted()) {
            strutsRuleApplier.setTransientBTMatchPointConfig(config);
            strutsRuleApplier.applyRules();
        }
    }

    @Override
    public void onTransientBTSessionEnd() {
        if (isStarted()) {
            // Unlike the other handlers, no applyRules follows clearing the transient
            // configuration.
            strutsRuleApplier.setTransientBTMatchPointConfig(null);
        }
    }

    @Override
    protected void initTransactionAcceptor() {
        // Calling get on the Lazy here resolves TransactionMonitoringService; the acceptor is
        // stored in the base class's txAcceptor reference.
        this.txAcceptor.set(new StrutsActionTransactionAcceptor(transactionMonitoringService.get().getTransactionMonitorInstance()));
    }

    @Override
    public void stop() {
        // Stopping is not supported; any call throws UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }
}
