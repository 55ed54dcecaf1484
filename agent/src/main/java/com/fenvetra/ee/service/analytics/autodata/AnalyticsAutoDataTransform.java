package com.fenvetra.ee.service.analytics.autodata;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.service.analytics.autodata.json.JsonObject;
import com.fenvetra.ee.service.analytics.autodata.json.JsonUtility;
import com.fenvetra.ee.service.analytics.autodata.model.CollectionData;
import com.fenvetra.ee.service.analytics.common.Utf8Encoder;
import com.fenvetra.ee.service.analytics.common.Util;
import com.fenvetra.ee.service.analytics.writer.BufferSupplierAndPool;
import com.fenvetra.ee.service.analytics.writer.TlsByteBufferList;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicDoubleImpl;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicLongImpl;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.IAgentAtomicLong;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.List;
import java.util.concurrent.BlockingQueue;

/**
 * Consumes from source of CollectionData and transforms to JSON and publishes a JSON object upon a successful promotion.
 */
public class AnalyticsAutoDataTransform implements IAgentRunnable, AnalyticsAutoDataTransformMBean {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.analytics.AnalyticsAutoDataTransform");

    /**
     * Source of the CollectionData that is to be transformed.
     */
    private final BlockingQueue<CollectionData> sourceCollectionData;

    /**
     * Destination to publish transformed CollectionData into.
     */
    private final BlockingQueue<ByteBuffer[]> destinationByteBuffers;

    /**
     * Utilities to decrease GC overhead.
     */
    private final TlsByteBufferList tlsByteBufferList;
    private final BufferSupplierAndPool bufferSupplierAndPool;

    /**
     * Periodicity interval (in millis) at which the throughput is computed
     */
    private final int throughputCollectionIntervalMillis;

    /**
     * MBean-related counters
     */
    private final IAgentAtomicLong transformedMessageCounter;
    /**
     * Bumped only when the publish queue refuses an encoded message; that message is not retried
     * and is not counted as transformed.
     */
    private final IAgentAtomicLong droppedMessageCounter;
    /**
     * Bumped once per CollectionData whose JSON conversion throws a RuntimeException; that whole
     * input is skipped.
     */
    private final IAgentAtomicLong transformErrorCounter;
    /**
     * Read by MBean threads while the transform thread writes it, so it is kept in an atomic
     * holder.
     */
    private final AgentAtomicDoubleImpl throughputMsgsPerSec;

    /**
     * In charge of converting CollectionData to JsonObject
     */
    private final JsonUtility jsonUtility;

    /**
     * Timestamp set after a throughput calculation.
     * Throughput calculation happens when an appropriate time has elapsed, which is parameterized.
     * This calculated throughput measures the throughput for a time window.
     * For example, if the throughput collection interval is 30 seconds, then the average throughput for
     * a 30-second window is calculated.
     */
    private long lastThroughputCollectionTimeMillis;

    /**
     * The number of messages collected during the throughput time window.
     */
    private int throughputMessageCount;

    /**
     * Uses a new JsonUtility; the interval is in milliseconds and decides how often the throughput
     * figure is refreshed.
     */
    public AnalyticsAutoDataTransform(
            final BlockingQueue<CollectionData> source,
            final BlockingQueue<ByteBuffer[]> destination,
            final BufferSupplierAndPool bufferSupplierAndPool,
            final int throughputCollectionIntervalMillis) {
        this(
            source, 
            destination, 
            bufferSupplierAndPool, 
            throughputCollectionIntervalMillis, 
            new JsonUtility());
    }
    
    /**
     * Protected constructor for testing.
     */
    protected AnalyticsAutoDataTransform(
            final BlockingQueue<CollectionData> source,
            final BlockingQueue<ByteBuffer[]> destination,
            final BufferSupplierAndPool bufferSupplierAndPool,
            final int throughputCollectionIntervalMillis,
            final JsonUtility jsonUtility) {

        sourceCollectionData = source;
        destinationByteBuffers = destination;
        tlsByteBufferList = new TlsByteBufferList();
        this.bufferSupplierAndPool = bufferSupplierAndPool;

        this.throughputCollectionIntervalMillis = throughputCollectionIntervalMillis;
        // Starts the first throughput window at construction time, so the first rate also covers
        // any time spent waiting on the source queue.
        lastThroughputCollectionTimeMillis = ClockUtils.getCurrentTime();

        this.jsonUtility = jsonUtility;

        transformedMessageCounter = new AgentAtomicLongImpl();
        droppedMessageCounter = new AgentAtomicLongImpl();
        transformErrorCounter = new AgentAtomicLongImpl();

        throughputMessageCount = 0;
        throughputMsgsPerSec = new AgentAtomicDoubleImpl(0.0);

        logger.info("Initialized AnalyticsAutoDataTransform.");
    }

    /**
     * Runs until the thread is interrupted, either through the interrupt flag between items or
     * through take() throwing while it waits.
     */
    @Override
    public void run() {
        try {
            while (!Thread.interrupted()) {
                transformCollectionData();
            }
        } catch (InterruptedException ex) {
            // Restore the interrupted status
            Thread.currentThread().interrupt();
            // The interrupt flag is set again before this exception is thrown, so the executor
            // running this task can still see the interrupt.
            throw new RuntimeException("Interrupted while processing collection data!");
        } 
    }

    @Override
    public double getTransformThroughputPerSec() {
        return throughputMsgsPerSec.get();
    }

    @Override
    public long getNumTransformedMessages() {
        return transformedMessageCounter.get();
    }

    @Override
    public long getNumTransformMessagesDropped() {
        return droppedMessageCounter.get();
    }

    @Override
    public long getNumTransformErrors() {
        return transformErrorCounter.get();
    }
    
    /**
     * Resets the three counters only; the throughput figure and the current window count stay as
     * they are.
     */
    @Override
    public void clearCounters() {
        transformedMessageCounter.set(0);
        droppedMessageCounter.set(0);
        transformErrorCounter.set(0);
    }

    /**
     * Takes one CollectionData, blocking while the queue is empty. Each resulting JSON object is
     * published on its own, and a full publish queue drops only that object.
     */
    public final void transformCollectionData() throws InterruptedException {

        // Pulling collection data from the source queue.
        CollectionData collectionData = sourceCollectionData.take();

        // Transform CollectionData to JSON
        List<JsonObject> publishJsonObjects;

        try {
            publishJsonObjects = jsonUtility.convertToJson(collectionData);
        } catch (RuntimeException ex) {
            // Log the exception but move on.
            long counter = transformErrorCounter.incrementAndGet();
            // Logs the 1st, 1000th, 2000th... failure, so a constant failure rate does not flood
            // the log.
            if (counter % 1000 == 0 || counter == 1) {
                logger.error(String.format("Auto data collection was not successful due to an error during JSON transformation. This has failed [%d] times so far.", counter));
                logger.error(String.format("Suspect CollectionData: [%s] Exception: %s", collectionData, ex));
            }
            return;
        }

        // An empty result publishes nothing and leaves every counter unchanged.
        if (!publishJsonObjects.isEmpty()) {
            for (JsonObject jsonObject : publishJsonObjects) {
                String jsonObjectString = jsonObject.getJson();

                CharBuffer jsonObjectCharBuffer = CharBuffer.wrap(jsonObjectString);

                // Obtain UTF-8 encoded content.
                ByteBuffer[] jsonObjectByteBuffers = Utf8Encoder.encode(Util.TLS_UTF_8_ENCODER.get(),
                    jsonObjectCharBuffer,
                    tlsByteBufferList.get(),
                    bufferSupplierAndPool,
                    bufferSupplierAndPool);

                // Offer to publish queue.
                boolean success = destinationByteBuffers.offer(jsonObjectByteBuffers);

                // offer() does not wait, so a full destination queue drops the encoded buffers
                // here rather than stalling the transform thread.
                if (!success) {
                    long counter = droppedMessageCounter.incrementAndGet();

                    // Logs the 1st, 100th, 200th... drop.
                    if (logger.isWarnEnabled() && (counter % 100 == 0 || counter == 1)) {
                        // Use direct string concatenation to avoid wasting resources when WARN is disabled.
                        logger.warn("Enqueuing transformed CollectionData failed since publish queue is full. " +
                            "This operation has failed [" + counter + "] time(s).");
                    }

                    // Don't keep retrying if enqueuing has trouble, just move on to next task.
                    continue;
                }
                // Counts only messages that were actually enqueued.
                computeThroughputAndReset();
            }
        }
        
    }

    final long getTransformErrorCounter() {
        return transformErrorCounter.get();
    }

    final long getDroppedMessageCounter() {
        return droppedMessageCounter.get();
    }

    /**
     * Computes the average throughput based on the number of messages transformed
     * over a time interval.
     */
    void computeThroughputAndReset() {

        // These fields are plain and unsynchronized, so the method assumes one transform thread
        // per instance.
        throughputMessageCount += 1;
        transformedMessageCounter.incrementAndGet();

        // Calculate throughput
        long nowMillis = ClockUtils.getCurrentTime();
        long elapsedTimeMillis = nowMillis - lastThroughputCollectionTimeMillis;

        // The rate changes only when an enqueue happens after the interval has passed, so an idle
        // transform keeps reporting its last rate. Example: 600 messages over 30000 ms gives 600 /
        // 30.0 = 20 msgs/sec.
        if (elapsedTimeMillis >= throughputCollectionIntervalMillis) {

            // Convert elapsed time from milliseconds to seconds
            double elapsedTimeSeconds = elapsedTimeMillis / 1000.0;
            throughputMsgsPerSec.set(throughputMessageCount / elapsedTimeSeconds);

            throughputMessageCount = 0;

            lastThroughputCollectionTimeMillis = nowMillis;
        }
    }
}
