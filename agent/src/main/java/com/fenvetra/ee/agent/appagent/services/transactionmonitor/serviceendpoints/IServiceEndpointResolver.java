/*
 * Declares one operation that turns a configuration, a match payload and the matching and delegate
 * collaborators into a concrete ServiceEndpoint.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;

public interface IServiceEndpointResolver {
    /**
     * Receives an entry-point type int alongside the ServiceEndPointConfiguration, whose sorted
     * definition lists and enabled flags are what an implementation has to match against the
     * payload.
     */
    public ServiceEndpoint resolveServiceEndpoint(ServiceEndPointConfiguration serviceEndPointConfig, IMatchPointPayload serviceEndpointPayload, IMatchPointRuleMatcher serviceEndpointMPRDefinition, IEntryPointDelegate serviceEndpointDelegate, ITransactionAcceptor acceptor, ITransactionMonitor transactionMonitor, int entryPointType);
}
