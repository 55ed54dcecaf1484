/*
 * Transaction acceptor that reports a fixed business transaction type and entry-point type, both
 * set at construction. It passes the transaction monitor to the ATransactionAcceptor base.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.php;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointRuleMatcher;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;

public final class ProxyTransactionAcceptor extends ATransactionAcceptor
{
    private final BusinessTransactionType businessTransactionType;
    private final String transactionEntryPointType;


    /**
     * AProxyEntryPointDelegate.initTransactionAcceptor passes in its own stored monitor, type and
     * entry-point string.
     */
    public ProxyTransactionAcceptor(ITransactionMonitor transactionMonitor, BusinessTransactionType businessTransactionType, String transactionEntryPointType)
    {
        super(transactionMonitor);
        this.businessTransactionType = businessTransactionType;
        this.transactionEntryPointType = transactionEntryPointType;
    }

    @Override
    protected BusinessTransactionType getBusinessTransactionType()
    {
        return businessTransactionType;
    }

    @Override
    protected String getTransactionEntryPointType()
    {
        return transactionEntryPointType;
    }

    @Override
    protected IMatchPointRuleMatcher getEntryPointRuleMatcher()
    {
        // No entry-point rule matcher is supplied; the base class receives null from this method.
        return null;
    }
}
