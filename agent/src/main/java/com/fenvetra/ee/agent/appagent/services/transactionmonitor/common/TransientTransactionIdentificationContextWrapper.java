package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * Wraps a transaction identification context of a transient transaction and gives access to the inner one.
 */
public class TransientTransactionIdentificationContextWrapper extends TransactionIdentificationContext
{
    private final TransactionIdentificationContext tic;

    /**
     * Super state is left at its defaults; callers reach the wrapped context through
     * getInnerTransactionIdentificationContext.
     */
    public TransientTransactionIdentificationContextWrapper(TransactionIdentificationContext transactionIdentificationContext)
    {
        this.tic = transactionIdentificationContext;
    }

    public TransactionIdentificationContext getInnerTransactionIdentificationContext()
    {
        return tic;
    }
}
