/*
 * Reuses all of POJOTransactionAcceptor's processing and only overrides the two values that label
 * the results as .NET Remoting.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.dotnet.remoting;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.POJOTransactionAcceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;

/**
 * A Class that analyzes data matched in patterns Matching a .NET Remoting Match Point
 *
 */
public class DotNetRemotingTransactionAcceptor extends POJOTransactionAcceptor
{


    public DotNetRemotingTransactionAcceptor(ITransactionMonitor transactionMonitor) {
        super(transactionMonitor);
    }

    @Override
    protected String getTransactionEntryPointType() {
        // This is the entry-point type string; the enum below gives the business-transaction type,
        // and the two must stay consistent.
        return "DOTNET_REMOTING";
    }

    @Override
    protected BusinessTransactionType getBusinessTransactionType() {
        return BusinessTransactionType.DOTNET_REMOTING;
    }
}
