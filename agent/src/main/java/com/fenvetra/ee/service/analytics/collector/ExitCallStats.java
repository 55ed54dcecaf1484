package com.fenvetra.ee.service.analytics.collector;

/**
 * Totals of one transaction's exit calls that the transaction record reports in its
 * "aggregatedExitCallTime" block. Filled by {@link ExitCallSpy#collectStats(ExitCallStats)} and reset
 * between transactions.
 */
public class ExitCallStats {

    private long aggregateHttpTimeMilliseconds;
    private long aggregateJmsTimeMilliseconds;

    /**
     * Package-private, so only classes in this package add to the totals. Each total keeps growing
     * until reset() sets it back to zero.
     */
    void addHttpTimeMilliseconds(long millis) {
        aggregateHttpTimeMilliseconds += millis;
    }

    void addJmsTimeMilliseconds(long millis) {
        aggregateJmsTimeMilliseconds += millis;
    }

    public long getAggregateHttpTimeMilliseconds() {
        return aggregateHttpTimeMilliseconds;
    }

    public long getAggregateJmsTimeMilliseconds() {
        return aggregateJmsTimeMilliseconds;
    }

    public void reset() {
        aggregateHttpTimeMilliseconds = 0;
        aggregateJmsTimeMilliseconds = 0;
    }
}
