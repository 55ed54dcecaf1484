package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.IBTDataLifecycleListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

public interface ITransactionIdManager extends IBTDataLifecycleListener {
    /**
     * Gets the current transaction ID from thread local storage.
     * @return Returns the transaction ID from thread local storage.
     */
    public String getCurrentTransactionId();

    /**
     * Sets the current transaction ID in thread local storage
     * @param s The transaction ID string to set.
     * @return True if the transaction ID was successfully set; false, otherwise.
     */
    public boolean setCurrentTransactionId(String s);

    /**
     * Looks up by request GUID, whereas getTransactionContext looks up by identifier.
     */
    public ICurrentTransactionContext getOriginatingTransactionContext(String requestGUID);

    /**
     * Returns a String id for the registered context.
     */
    public String registerTransaction(ICurrentTransactionContext transactionContext, String requestGUID);

    /**
     * This mapping lets getTransactionContext find the context from the identifier later.
     */
    public void addTransactionIdentificationContextToCurrentTransactionContextMapping(
            ITransactionIdentifier identificationContext, ICurrentTransactionContext transactionContext);


    public ICurrentTransactionContext getTransactionContext(ITransactionIdentifier contextID);

    /**
     * Returns whether the transaction was removed.
     */
    public boolean removeTransaction(ICurrentTransactionContext transaction);

    /**
     * Builds a new identification context from an existing transaction context.
     */
    public TransactionIdentificationContext initializeTransactionIdentificationContext(ICurrentTransactionContext ctx);

    /**
     * Reuses an existing handle, overwriting its id with serialorFlowid for ctx.
     */
    public void resetTransactionIdentificationContext(TransactionIdentificationContext thandle, String serialorFlowid,
                                                      ICurrentTransactionContext ctx);

}
