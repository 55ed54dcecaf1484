package com.fenvetra.ee.agent.appagent.boot.transactionmonitor;

/**
 * Boot-side holder of the transaction monitor, so boot-loaded templates can reach the current
 * transaction of their thread.
 */
public final class TransactionMonitorBoot
{
    private static final TransactionMonitorBoot INSTANCE = new TransactionMonitorBoot();

    /**
     * Volatile so the monitor set at start is seen by application threads.
     */
    private volatile INonBootTransactionMonitor nonBootTransactionMonitor;

    private TransactionMonitorBoot()
    {
    }

    public static TransactionMonitorBoot getInstance()
    {
        return INSTANCE;
    }

    public void setNonBootTransactionMonitor(INonBootTransactionMonitor monitor)
    {
        this.nonBootTransactionMonitor = monitor;
    }

    public INonBootTransactionMonitor getNonBootTransactionMonitor()
    {
        return nonBootTransactionMonitor;
    }

    /**
     * @return the current thread's transaction, or null when there is none or no monitor yet
     */
    public IBootTransactionContext getBootCurrentTransaction()
    {
        // Read once, so a concurrent set cannot null the monitor between the check and the call.
        INonBootTransactionMonitor monitor = nonBootTransactionMonitor;
        return monitor == null ? null : monitor.getBootCurrentTransaction();
    }
}
