package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

/**
 * Told by the stall monitor when a transaction context has been running so long that it is
 * considered stale, so whatever still holds on to it can let it go.
 */
public interface IStaleCtcObserver {

    /**
     * Called for a context that has not ended but has run long enough to count as stale.
     */
    void onStaleContext(ICurrentTransactionContext staleContext);
}
