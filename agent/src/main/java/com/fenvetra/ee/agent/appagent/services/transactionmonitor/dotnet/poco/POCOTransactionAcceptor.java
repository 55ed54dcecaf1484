/*
 * Reuses the POJO acceptor's handling of matched data and only changes how the results are
 * labelled, through the two overrides that identify them as POCO.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.dotnet.poco;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.POJOTransactionAcceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;

public class POCOTransactionAcceptor extends POJOTransactionAcceptor {
    public POCOTransactionAcceptor(ITransactionMonitor transactionMonitor) {
        super(transactionMonitor);
    }

    @Override
    protected String getTransactionEntryPointType() {
        // This string labels the entry-point type, kept separate from the BusinessTransactionType
        // enum value returned below.
        return "POCO";
    }

    @Override
    protected BusinessTransactionType getBusinessTransactionType() {
        return BusinessTransactionType.POCO;
    }
}
