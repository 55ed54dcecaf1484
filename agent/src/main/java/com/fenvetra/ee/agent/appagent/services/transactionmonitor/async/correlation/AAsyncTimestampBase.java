/*
 * Holds timing state for a piece of asynchronous work: a fixed begin timestamp, an end timestamp
 * that only moves forward, a counter of pending async operations, and two one-shot flags.
 * isOkToEnd and isOkToReport each return true to exactly one caller, letting concurrent finishers
 * agree on who ends the record and who reports its metrics. decrementToZeroAndGet clears any
 * outstanding operations in a single compare-and-set. Subclasses supply the type, logger,
 * segment-end handling and metric reporting.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionIdentificationContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ComponentMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicBooleanImpl;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;
import com.fenvetra.ee.util.javaspecific.atomic.AgentVolatileLongImpl;

public abstract class AAsyncTimestampBase {
    /**
     * Sentinel shared by the initial end timestamp and by timeTaken until a subclass computes a
     * real value.
     */
    public static final long INVALID_TIME_TAKEN = -1;
    protected final long beginOnNodeTimestamp;

    protected final String skewAdjustedBeginTimestamp;

    /**
     * Keeps the latest end seen so far, because setEndTimestamp ignores values that are not
     * larger.
     */
    protected final AgentVolatileLongImpl endTimestamp;
    protected long timeTaken;
    protected final IConfigurationChannel configChannel;
    private final AgentAtomicBooleanImpl markEndedFlag;
    private final AgentAtomicBooleanImpl metricReportedFlag;
    /**
     * Adjusted up by addOperations and down by the decrement methods; it starts at the
     * constructor's initial count.
     */
    private final AgentAtomicIntegerImpl pendingAsyncOperations;

    protected AAsyncTimestampBase(long beginTimestamp, String skewAdjustedBeginTimestamp, IConfigurationChannel configChannel) {
        // Starts with no pending operations.
        this(beginTimestamp, skewAdjustedBeginTimestamp, configChannel, 0);
    }

    /**
     * @param beginTimestamp the begin timestamp when this AAsyncTimeStampBase object is created.
     * @param initialPendingCount the initial number of pending async operations.
     */
    protected AAsyncTimestampBase(long beginTimestamp, String skewAdjustedBeginTimestamp, IConfigurationChannel configChannel, int initialPendingCount) {
        this.beginOnNodeTimestamp = beginTimestamp;
        this.skewAdjustedBeginTimestamp = skewAdjustedBeginTimestamp;
        this.endTimestamp = new AgentVolatileLongImpl(INVALID_TIME_TAKEN);
        this.pendingAsyncOperations = new AgentAtomicIntegerImpl(initialPendingCount);
        this.markEndedFlag = new AgentAtomicBooleanImpl(false);
        this.metricReportedFlag = new AgentAtomicBooleanImpl(false);
        this.timeTaken = INVALID_TIME_TAKEN;
        this.configChannel  = configChannel;
    }

    public long getBeginOnNodeTimestamp() {
        return this.beginOnNodeTimestamp;
    }

    public void setEndTimestamp(long endTimestamp) {
        // For example, with a stored value of 500, a call with 400 is ignored and a call with 700
        // stores 700.
        if(endTimestamp > this.endTimestamp.get()) {
            this.endTimestamp.set(endTimestamp);
        }
    }

    public long getTimeTaken() {
        return this.timeTaken;
    }

    public abstract boolean onSegmentEnd(ITransactionMonitor txMonitor);

    public void addOperations(int asyncOperations){
        // A negative argument lowers the count, since the value is simply added.
        this.pendingAsyncOperations.addAndGet(asyncOperations);
        IADLogger logger = getLogger();
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Added %d operations to %s timestamp %s", asyncOperations, getType(), this));
        }
    }

    public int decrementAndGet(){
        return this.pendingAsyncOperations.decrementAndGet();
    }

    public boolean isOkToEnd() {
        // Only the first caller gets true; every later call sees the flag already set and gets
        // false.
        return this.markEndedFlag.compareAndSet(false, true);
    }

    public boolean isOkToReport() {
        // Like isOkToEnd, it lets exactly one caller report metrics.
        return this.metricReportedFlag.compareAndSet(false, true);
    }

    /**
     * Returns true only if metrics were reported
     * @return
     */
    public boolean isMetricHasBeenReported() {
        return this.metricReportedFlag.get();
    }

    public abstract String getType();

    /*
     * ret value: 
     * -1 pendingAsyncOperations is null or already 0
     *  0 pending operations were set to 0 by this call
     */
    public int decrementToZeroAndGet() {
        int resultValue = -1;
        if (pendingAsyncOperations != null) {
            int currentValue;
            // Retries until the compare-and-set succeeds, so a concurrent change between reading
            // and setting does not get lost.
            do {
                currentValue = pendingAsyncOperations.get();
                //nothing pending any more
                if (currentValue == 0) {
                    return resultValue;
                }
            } while (!pendingAsyncOperations.compareAndSet(currentValue, 0));
            resultValue = 0;
        }
        return resultValue;
    }
    public abstract void reportProcessingTime(TransactionMetricReporter metricReporter, ComponentMetricReporter componentMetricReporter,
            ITransactionMonitor txMonitor,
            TransactionIdentificationContext txIdentificationContext);

    public abstract IADLogger getLogger();


    @Override
    public String toString(){
        return String.format("beginOnNodeTimestamp = %d  skewAdjustedBeginTimestamp = %s  endTimestamp = %d  metricReportedFlag = %s  pendingAsyncOperations = %d",
                beginOnNodeTimestamp, (skewAdjustedBeginTimestamp != null) ? skewAdjustedBeginTimestamp : "", endTimestamp.get(),
                Boolean.toString(this.metricReportedFlag.get()), pendingAsyncOperations.get());
    }
}
