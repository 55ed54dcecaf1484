/*
 * Fills the agent delegate hooks with fixed defaults: overflow business transactions use the POJO
 * type and entry point name, the owner thread is taken from the given current transaction context,
 * and a fixed message covers an unassigned thread.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;

public class DummyAgentDelegate extends AAgentDelegate
{
    @Override
    public BusinessTransactionType getOverflowBTType()
    {
        return BusinessTransactionType.POJO;
    }

    @Override
    public String getOverflowEntryPointType()
    {
        return "POJO";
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
