package com.fenvetra.ee.agent.appagent.boot.transactionmonitor;

/**
 * The transaction monitor as boot classes see it.
 */
public interface INonBootTransactionMonitor
{
    /**
     * Null when the calling thread has no transaction.
     */
    IBootTransactionContext getBootCurrentTransaction();
}
