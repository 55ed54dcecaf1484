/*
 * Holds the four collaborators that a transaction entry-point component needs, so they can be
 * injected together and passed around as one object. The constructor reads the transaction monitor
 * from the monitoring service once. The other three arguments are stored as given, and each getter
 * only returns its stored reference.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentProperties;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.TopBackendsProcessor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton scope means the injector builds one instance, and every consumer of that injector
 * shares the same four references.
 */
@Singleton
public class ATEPConstructorArgs {

    private final TransactionMonitor transactionMonitor;
    private final IAgentProperties agentProperties;
    private final TopBackendsProcessor topBackendsProcessor;
    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public ATEPConstructorArgs(TransactionMonitoringService tms,
                               IAgentProperties agentProperties,
                               TopBackendsProcessor topBackendsProcessor,
                               TraceContextConfiguration traceContextConfiguration) {
        // The monitor is read from the service at construction time and kept in a final field. A
        // later change to the service's monitor instance is therefore not seen through this
        // object.
        transactionMonitor = tms.getTransactionMonitorInstance();
        this.agentProperties = agentProperties;
        this.topBackendsProcessor = topBackendsProcessor;
        this.traceContextConfiguration = traceContextConfiguration;
    }

    public TransactionMonitor getTransactionMonitor() {
        return transactionMonitor;
    }

    public IAgentProperties getAgentProperties() {
        return agentProperties;
    }

    public TopBackendsProcessor getTopBackendsProcessor() {
        return topBackendsProcessor;
    }

    public TraceContextConfiguration getTraceContextConfiguration() {
        return traceContextConfiguration;
    }
}
