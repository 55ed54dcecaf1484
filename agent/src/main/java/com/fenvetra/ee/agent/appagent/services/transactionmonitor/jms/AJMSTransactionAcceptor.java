/*
 * Base for JMS transaction acceptors that fixes the business-transaction type to JMS and the
 * entry-point type string to "JMS". Everything else is passed through to ATransactionAcceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;

public abstract class AJMSTransactionAcceptor extends ATransactionAcceptor {
    public AJMSTransactionAcceptor(ITransactionMonitor txMonitor) {
        super(txMonitor);
    }

    public AJMSTransactionAcceptor(ITransactionMonitor txMonitor, AgentProperties agentProperties) {
        super(txMonitor, agentProperties);
    }

    @Override
    protected BusinessTransactionType getBusinessTransactionType() {
        return BusinessTransactionType.JMS;
    }

    @Override
    protected String getTransactionEntryPointType() {
        // A plain string label, kept separate from the BusinessTransactionType enum returned
        // above.
        return "JMS";
    }
}
