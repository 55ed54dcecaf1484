package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

public interface ITransactionCleaner {

    /**
     * Helper method. Will remove thread for this transaction from Transaction Manager
     *
     * @param threadData
     */
    public void removeThreadFromTransaction(ICurrentTransactionContext threadData);

    /**
     * Drops the segment with the continuation matching contextID and destroys and other remaining segments
     *
     * @param contextID continuation identifier for the transaction being killed. Not allowed to be null
     * @param force    set to 'true' to force killing of a transaction even when segment and continuation id's differ.
     *                 Associated segment identifier must match the cuurent thread for the transaction to be killed
     * @param context  business transaction context of the transaction being killed
     * @return true if the requested transaction and all associated transactions were successfully destroyed, false otherwise
     */
    public boolean killContinuingTransaction(ITransactionIdentifier contextID, boolean force, IBTContext context);

    /**
     * Kills an originating transaction
     *
     * @param contextID continuation identifier for the transaction being killed. Not allowed to be null
     * @param force flag indicating whether to termination of segment should be forced (i.e. threadmonitor
     * otherwise known as the flusher wants to kill a code path won't wake back up to be killed properly on the regular path
     * @param logData string to include in the log message about destroing the transaction
     * @return true if the requested transaction and all associated transactions were successfully destroyed, false otherwise
     */
    public boolean killOriginatingTransaction(ITransactionIdentifier contextID, boolean force, String logData, Throwable cause, IBTContext context);
}
