package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.boot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ITransactionMonitorBase;

/**
 * Provides access to the transaction monitor service instance
 */
public interface ITransactionMonitorBootExtension
{

    /**
     * @param transactionMonitor the transaction monitor service instance
     */
    void setTransactionMonitor(ITransactionMonitorBase transactionMonitor);

    /**
     * @return the transaction monitor service instance
     */
    ITransactionMonitorBase getTransactionMonitor();

}
