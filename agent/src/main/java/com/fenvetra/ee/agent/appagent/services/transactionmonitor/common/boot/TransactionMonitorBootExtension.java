/*
 * Holds the process-wide transaction monitor reference behind a lazily created singleton.
 * getInstance uses double-checked locking on a volatile static, and setInstance can swap in
 * another implementation. The monitor field is volatile, so a value set on one thread is visible
 * to readers on other threads.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.boot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ITransactionMonitorBase;

/**
 * Provides access to the transaction monitor service instance
 */
public class TransactionMonitorBootExtension implements ITransactionMonitorBootExtension
{

    private volatile ITransactionMonitorBase transactionMonitor;
    private static volatile ITransactionMonitorBootExtension instance;

    public static ITransactionMonitorBootExtension getInstance()
    {
        // The unlocked check avoids synchronization once the instance exists. getInstanceSync
        // checks again under the class lock, so concurrent first calls create only one instance.
        if(instance == null)
        {
            getInstanceSync();
        }

        return instance;
    }

    private static synchronized ITransactionMonitorBootExtension getInstanceSync()
    {
        if(instance == null)
        {
            instance = new TransactionMonitorBootExtension();
        }
        return instance;
    }
    
    public static synchronized void setInstance(ITransactionMonitorBootExtension newInstance)
    {
    	instance = newInstance;
    }

    private TransactionMonitorBootExtension()
    {
    }

    @Override
    public void setTransactionMonitor(ITransactionMonitorBase transactionMonitor)
    {
        this.transactionMonitor = transactionMonitor;
    }

    @Override
    public ITransactionMonitorBase getTransactionMonitor()
    {
        return this.transactionMonitor;
    }

}
