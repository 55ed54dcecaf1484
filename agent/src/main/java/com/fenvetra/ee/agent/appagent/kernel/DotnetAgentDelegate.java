/*
 * Supplies fixed values for the app agent delegate hooks: database exits are typed ADODOTNET, and
 * overflow transactions fall back to the POCO business transaction type and entry point name. The
 * owner thread is read straight from the current transaction context, and a fixed message covers
 * transactions not assigned to a thread.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public class DotnetAgentDelegate extends AAppAgentDelegate
{
    @Override
    public TransactionExitPointType getDatabaseExitTypeName()
    {
        return TransactionExitPointType.ADODOTNET;
    }

    @Override
    public BusinessTransactionType getOverflowBTType()
    {
        return BusinessTransactionType.POCO;
    }

    @Override
    public String getOverflowEntryPointType()
    {
        return "POCO";
    }

    @Override
    public Thread getOwnerThread(ICurrentTransactionContext currentContext)
    {
        return currentContext.getOwnerThread();
    }

    @Override
    public String getDefaultMessageForThread()
    {
        return "Not assigned to thread";
    }

}
