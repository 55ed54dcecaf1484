/*
 * Turns Spring Integration entry points into POJO business transactions. The transaction name
 * comes from SpringIntegrationHelper.discoverBTName, and each result carries the shared definition
 * from SpringIntegrationRuleApplier.getOOTBEntryPointDef. A Spring Integration flag on the
 * service-wide transaction monitor controls discovery. All other acceptor behavior comes from
 * ATransactionAcceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration;

import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BasicMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ResolvedTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IConfigHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction.POJORuntimeMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.IServiceEndpointDetector;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.collection.AgentCollectionHelper;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;

import java.util.Collections;

public class SpringIntegrationTransactionAcceptor extends ATransactionAcceptor {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.springintegration.SpringIntegrationTransactionAcceptor");
    /**
     * A single POJORuntimeMatcher per acceptor, returned from every getEntryPointRuleMatcher call.
     */
    private final IMatchPointRuleMatcher ruleMatcher = new POJORuntimeMatcher();

    public SpringIntegrationTransactionAcceptor(ITransactionMonitor transactionMonitor) {
        super(transactionMonitor);
    }

    @VisibleForTesting
    public SpringIntegrationTransactionAcceptor(ITransactionMonitor transactionMonitor, AgentProperties agentProperties, IServiceEndpointDetector sepDelegate, IAgentSchedulerManager agentSchedulerManager) {
        super(transactionMonitor, agentProperties, sepDelegate, agentSchedulerManager);
    }

    @Override
    protected BusinessTransactionType getBusinessTransactionType() {
        // Stays consistent with the "POJO" entry type returned below and set in the shared
        // definition.
        return BusinessTransactionType.POJO;
    }

    @Override
    protected String getTransactionEntryPointType() {
        return "POJO";
    }

    @Override
    protected IMatchPointRuleMatcher getEntryPointRuleMatcher() {
        return ruleMatcher;
    }

    @Override
    protected ResolvedTransaction identifyBusinessTransaction(IMatchPointPayload matchPointPayload, int transformationId, ITransactionMonitor txMonitor, IConfigHolder entryPointDelegate) {
        // Starts with an empty name set, which setMatchingNames then replaces with the single
        // discovered name.
        ResolvedTransaction resolvedTransaction = new ResolvedTransaction(AgentCollectionHelper.emptySet());
        String txName = SpringIntegrationHelper.discoverBTName((BasicMatchPointPayload) matchPointPayload, logger);
        resolvedTransaction.setMatchingNames(Collections.singleton(txName));
        resolvedTransaction.setMatchedCustomMatchPointDefinition(SpringIntegrationRuleApplier.getOOTBEntryPointDef());
        return resolvedTransaction;
    }

    @Override
    protected boolean isDiscoveryEnabled(IConfigHolder configHolder) {
        // The flag is read from the service-wide transaction monitor, not from the configHolder
        // argument.
        return TransactionMonitoringService.getTransactionMonitor().isSpringIntegrationEntryPointDetectionEnabled();
    }
}
