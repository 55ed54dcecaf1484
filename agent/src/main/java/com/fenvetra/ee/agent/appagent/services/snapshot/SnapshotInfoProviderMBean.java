package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;

public interface SnapshotInfoProviderMBean extends DoNotObfuscate
{

    void setDetailMode(boolean detailMode);

    boolean isDetailMode();

    boolean isShowRawSQL();

    int getMinDurationForJDBCCallSample();

    int getMinDurationForJDBCResultSetIterationSample();

    int getMinDurationForCustomActivityHandOffCallSample();

    boolean isShouldOptimizeCustomActivityHandOffCallForSampling();

    int getNumberOfShapshotsCurrentlyRunning();

    int getNumberOfSnapshotsCompleted();

    /**
     * A formatted String describing the number of detailed snapshots per BT
     */
    String getNumberOfSnapshotsCompletedByTransaction();

    /** 
     * A formatted String describing the number of snapshots per policy
     */
    String getNumberOfSnapshotsCompletedByPolicy();

    int getNumberOfDroppedCallstackSamples();

    int getNumberOfCallstackSamplesTaken();

    /**
     * Zeroes completed and sample counters and empties the per-name maps, but not the running
     * count.
     */
    void resetCounts();

}
