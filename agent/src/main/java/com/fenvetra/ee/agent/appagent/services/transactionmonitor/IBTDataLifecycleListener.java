package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Allows listeners to get notified when BTD has been turned off or on
 */
public interface IBTDataLifecycleListener {


    /**
     * Called when the transaction monitor is switched off at runtime.
     */
    public void onTransactionMonitorHotDisable();


    /**
     * Called when the transaction monitor is switched back on at runtime.
     */
    public void onTransactionMonitorHotEnable();
}
