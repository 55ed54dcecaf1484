package com.fenvetra.ee.service.analytics.writer;

import com.fenvetra.ee.service.analytics.common.Pool;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicDoubleImpl;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicLongImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicLong;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class Sink implements SinkMBean {

    /**
     * Sentinel returned in place of a count to signal that processing should stop.
     */
    static final int FLAG_STOP_PROCESSING = -1;

    final long inputPollMillis;
    final BlockingQueue<ByteBuffer[]> pendingWriteByteBuffers;
    final ByteBuffer[] asyncTaskStopPoisonInput;
    final Pool<ByteBuffer[]> pool;

    /** Number of messages sent */
    final IAgentAtomicLong numSentMessages;
    /** Number of sent requests which resulted in errors */
    final IAgentAtomicLong numSendErrors;

    /** Interval at which throughput counters are collected */
    final int throughputCollectionIntervalMillis;
    /** Clock providing timestamps for calculating throughput */
    final ClockUtils.IClock throughputCollectionIntervalClock;

    /** Latency for messages */
    AgentAtomicDoubleImpl latencyMillis;
    /** Throughput for messages */
    AgentAtomicDoubleImpl throughputMsgsPerSec;

    /** The last time throughput was collected, as given by {@link #throughputCollectionIntervalClock} */
    long lastThroughputCollectionTimeMillis;
    /** The number of messages processed since the {@link #lastThroughputCollectionTimeMillis}  */
    int throughputMessageCount;

    protected Sink(long inputPollMillis, final BlockingQueue<ByteBuffer[]> pendingWriteByteBuffers, final ByteBuffer[] asyncTaskStopPoisonInput, final Pool<ByteBuffer[]> pool, int throughputCollectionIntervalMillis, ClockUtils.IClock throughputCollectionIntervalClock) {
        this.inputPollMillis = inputPollMillis;
        this.pendingWriteByteBuffers = pendingWriteByteBuffers;
        this.asyncTaskStopPoisonInput = asyncTaskStopPoisonInput;
        this.pool = pool;
        this.throughputCollectionIntervalMillis = throughputCollectionIntervalMillis;
        this.numSentMessages = new AgentAtomicLongImpl();
        this.numSendErrors = new AgentAtomicLongImpl();
        this.throughputCollectionIntervalClock = throughputCollectionIntervalClock;
        lastThroughputCollectionTimeMillis = throughputCollectionIntervalClock.getCurrentTime();
        throughputMessageCount = 0;
        latencyMillis = new AgentAtomicDoubleImpl(0d);
        throughputMsgsPerSec = new AgentAtomicDoubleImpl(0d);
    }

    final ByteBuffer[] getPoisonInput() {
        return asyncTaskStopPoisonInput;
    }

    public long getNumSentMessages() {
        return numSentMessages.get();
    }

    public long getNumSendErrors() {
        return numSendErrors.get();
    }

    public void clearCounters() {
        numSentMessages.set(0);
        numSendErrors.set(0);
    }

    public double getLatencyMillis() {
        return latencyMillis.get();
    }

    public double getThroughputMsgsPerSec() {
        return throughputMsgsPerSec.get();
    }

    public void close() {
    }

    /**
     * Copies inputs to {@code destination} until either {@code maxInputs} have been
     * copied, or a poll of {@link #inputPollMillis} has been waited. <p>
     *
     * When no input is immediately available, this method waits up to
     * {@link #inputPollMillis} for one.
     *
     * @return The number of inputs added to {@code destination}. */
    final int takeInputs(List<ByteBuffer[]> destination, int maxInputs) throws InterruptedException, IOException {
        int spaceRemaining = maxInputs;
        boolean didTimeWait = false;
        // At most one timed poll per call, so the call never blocks for longer than about
        // inputPollMillis in total.
        while (spaceRemaining > 0 && !didTimeWait) {
            int drainCount = pendingWriteByteBuffers.drainTo(destination, spaceRemaining);

            // Nothing was ready, so block briefly for a single element instead of returning empty
            // at once.
            if (drainCount == 0) {
                ByteBuffer[] buffers =
                        pendingWriteByteBuffers.poll(inputPollMillis, TimeUnit.MILLISECONDS);

                // Set even when the poll returns an element, so the loop ends after this pass
                // without another wait.
                didTimeWait = true;
                if (null == buffers) {
                    continue;
                } else {
                    drainCount = 1;
                    destination.add(buffers);
                }
            }

            spaceRemaining -= drainCount;
        }

        // The count is 0 only if the queue stayed empty for the whole poll, or if maxInputs was
        // not positive.
        return maxInputs - spaceRemaining;
    }

    /**
     * Writes the provided inputs to output
     */
    protected abstract long writeToOutput(List<ByteBuffer[]> inputs) throws IOException;

    /**
     * Return unprocessed inputs back to the input queue, draining the source collection.
     *
     * @param unprocessedInputs Return inputs, will be drained empty.
     */
    void returnInputs(List<ByteBuffer[]> unprocessedInputs) {
        // Returned inputs go to the tail of the queue, behind anything that arrived meanwhile.
        pendingWriteByteBuffers.addAll(unprocessedInputs);
        unprocessedInputs.clear();
    }

    /**
     * Recalculates the throughput iff {@link #throughputCollectionIntervalMillis}
     * has elapsed since the last throughput collection, then resets the message count.
     */
    void computeThroughputAndReset()
    {
        long nowMillis = throughputCollectionIntervalClock.getCurrentTime();
        long elapsedTimeMillis = nowMillis - lastThroughputCollectionTimeMillis;

        // With a 1000 ms interval, 1500 ms elapsed and 300 messages, the rate is 300 / 1.5 = 200
        // msgs/sec.
        if (elapsedTimeMillis >= throughputCollectionIntervalMillis) {
            double elapsedTimeSeconds = ((double) elapsedTimeMillis) / 1000d;

            throughputMsgsPerSec.set(((double) throughputMessageCount) / elapsedTimeSeconds);

            // The count and timestamp are only reset when a new rate has been published, so short
            // calls keep accumulating messages.
            throughputMessageCount = 0;
            lastThroughputCollectionTimeMillis = nowMillis;
        }
    }
}
