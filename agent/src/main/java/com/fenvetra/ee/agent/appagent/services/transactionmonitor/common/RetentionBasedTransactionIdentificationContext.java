/*
 * Transaction identification context for retention, copied from an existing context, that carries
 * a parallel-execution flag and hands child segments the primary snapshot sequence string instead
 * of generating a new one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

public class RetentionBasedTransactionIdentificationContext extends TransactionIdentificationContext
{
    // if the exit-call is parallel, this will be true;  else, it will be false

    private boolean isParallelExecution;

    public RetentionBasedTransactionIdentificationContext(TransactionIdentificationContext tic)
    {
        super(tic);
        // Copying from a plain context always starts as not parallel.
        this.isParallelExecution = false;
    }

    public RetentionBasedTransactionIdentificationContext(RetentionBasedTransactionIdentificationContext retentionTic, boolean computeExitGuid)
    {
        super(retentionTic);
        // Copying from another retention context keeps its flag.
        this.isParallelExecution = retentionTic.isParallelExecution;

        // When requested, this recomputes the downstream sequence string using the retention
        // count.
        if (computeExitGuid)
        {
            updateExitGUIDForRetention();
        }
    }

    private void updateExitGUIDForRetention()
    {
        prepareSnapshotSequenceStringForDownstream(getRetentionCount());
    }

    @Override
    public String generateChildSegmentSnapshotSequenceString()
    {
        // Child segments reuse the primary sequence string rather than deriving a new one.
        return getPrimarySnapshotSequenceString();
    }

    public boolean isParallelExecution()
    {
        return isParallelExecution;
    }
}
