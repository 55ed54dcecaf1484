/*
 * Runs a two-stage pipeline behind one entry point: offer puts CollectionData on a bounded input
 * queue, transform tasks turn each item into UTF-8 encoded JSON buffer arrays on a second bounded
 * queue, and publish tasks built around EventsServiceSink are handed that second queue. All
 * transforms share both queues and one BufferSupplierAndPool, and the writer itself acts as the
 * Pool that puts used buffers back. start must run before any data flows: it schedules every task
 * on one executor and registers JMX beans for the writer and for each task. stop unregisters the
 * beans, cancels the tasks, clears the queues and the pool, closes the sinks and shuts down the
 * executor; the MBean getters sum the counters of the tasks that start created.
 */
package com.fenvetra.ee.service.analytics.autodata;

import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerThreadPoolExecutorFactory;
import com.fenvetra.ee.agent.configuration.spi.AgentThreadListener;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.service.analytics.autodata.model.CollectionData;
import com.fenvetra.ee.service.analytics.common.Pool;
import com.fenvetra.ee.service.analytics.writer.BufferSupplierAndPool;
import com.fenvetra.ee.service.analytics.writer.EventsServiceSink;
import com.fenvetra.ee.service.analytics.writer.Sink;
import com.fenvetra.ee.service.analytics.writer.SinkParameters;
import com.fenvetra.ee.service.analytics.writer.SinkWriterTask;
import com.fenvetra.ee.service.analytics.writer.WriterParameters;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicLongImpl;
import com.fenvetra.ee.util.javaspecific.scheduler.AgentExecutorFactory;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentAtomicLong;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Receives CollectionData, converts to JSON object and writes to event service.
 */
public class AnalyticsAutoDataWriter 
implements 
    IAnalyticsAutoDataWriter,
    Pool<ByteBuffer[]>,
    AnalyticsAutoDataWriterMBean{

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.analytics.AnalyticsAutoDataWriter");

    /**
     * Constant for a poison value which triggers a signal for a worker thread to terminate execution.
     */
    private static final ByteBuffer[] ASYNC_TASK_STOP_POISON_INPUT = new ByteBuffer[0];
    /**
     * Thread name handed to the executor factory in initializeThreadPoolExecutor.
     */
    private static final String NAME_AUTO_DATA_WRITER_THREAD = "appdynamics-analytics-autodata-writer";

    /**
     * Fixed MBean name for this AutoDataWriter and variable names for the components it manages
     */
    private static final String AUTO_DATA_WRITER_MBEAN_NAME = "AppDynamics:type=Analytics,name=AnalyticsAutoDataWriter";
    /**
     * The %s is filled with an int task index, so publish task 0 registers as AutoDataPublish-0;
     * stop rebuilds the same names from the same configured counts.
     */
    private static final String AUTO_DATA_PUBLISH_MBEAN_NAME_TEMPLATE = "AppDynamics:type=Analytics,name=AutoDataPublish-%s";
    /**
     * Same scheme for transform tasks, for example AutoDataTransform-2 for the third one.
     */
    private static final String AUTO_DATA_TRANSFORM_MBEAN_NAME_TEMPLATE = "AppDynamics:type=Analytics,name=AutoDataTransform-%s";

    /**
     * BlockingQueue of CollectionData where snapshots are placed by the App Server Agent. 
     */
    private final BlockingQueue<CollectionData> collectionDataQueue;

    /**
     * The BlockingQueue containing byte buffers representing transformed CollectionData.
     */
    private final BlockingQueue<ByteBuffer[]> pendingPublishQueue;

    /**
     * Counter of CollectionData dropped because the queue was full
     */
    private final IAgentAtomicLong droppedCollectionDataCounter;

    /**
     * Future tasks (to check and cancel async tasks)
     */
    private List<IAgentScheduledFuture> transformFutures;
    /**
     * Filled by start. start treats non-empty future lists as its sign that the tasks are already
     * running.
     */
    private List<IAgentScheduledFuture> publishFutures;

    /**
     * Source of the buffers the transforms encode into, and the place resetAndReturn sends them
     * back to; stop clears it.
     */
    private final BufferSupplierAndPool bufferSupplierAndPool;

    /**
     * Supplies the queue capacity, the pool size and the number of publish and transform tasks.
     */
    private final WriterParameters writerParameters;

    /**
     * Supplies the throughput interval for transforms and the batch limit and other settings for
     * sinks.
     */
    private final SinkParameters sinkParameters;

    /**
     * Collection of a list of tasks for transforming and publishing.
     */
    private List<AnalyticsAutoDataTransform> autoDataTransforms;
    /**
     * Index i in this list is the sink registered under publish MBean name i, and its size is
     * reported as the number of running publish tasks.
     */
    private List<Sink> autoDataSinks;

    /**
     * Sized in initializeThreadPoolExecutor to the total task count, so every scheduled task can
     * hold a thread at the same time.
     */
    private IAgentScheduledThreadPoolExecutor autoDataWriterThreadPoolExecutor;

    /**
     * The platform MBean server when the public constructor is used.
     */
    private MBeanServer mBeanServer;

    public AnalyticsAutoDataWriter(
            final WriterParameters writerParameters,
            final SinkParameters sinkParameters) {
        // Both queues are ArrayBlockingQueues with the same configured capacity, so offer on
        // either fails at once when it is full instead of blocking.
        this(
            writerParameters,
            sinkParameters,
            new ArrayBlockingQueue<>(writerParameters.getAutoDataMaxUnflushedInputsInQ()),
            new ArrayBlockingQueue<>(writerParameters.getAutoDataMaxUnflushedInputsInQ()),
            new BufferSupplierAndPool(writerParameters.getMaxPooledBuffers()),
            initializeThreadPoolExecutor(writerParameters),
            new ArrayList<>(),
            new ArrayList<>(),
            new ArrayList<>(),
            new ArrayList<>(),
            ManagementFactory.getPlatformMBeanServer());
    }

    /**
     * Protected constructor for subclassing and testing.
     * @param writerParameters analytics writer configuration
     * @param sinkParameters transform and publish configuration
     * @param collectionDataQueue source queue containing {@code CollectionData} objects
     * @param byteBufferQueue destination queue that will contain byte buffers representing transformed {@code CollectionData}
     * @param autoDataWriterExecutor thread pool for running writer-related tasks
     * @param publishFutures list of task handles for the publish tasks
     * @param transformFutures list of task handles for the transformation tasks
     * @param autoDataSinks list of {@code Sink} objects
     * @param autoDataTransforms list of transformation tasks that operate on the information in the {@code CollectionData} objects
     * @param mBeanServer Platform MBean server (into which the writer registers its management-related APIs)
     */
    protected AnalyticsAutoDataWriter(
        final WriterParameters writerParameters,
        final SinkParameters sinkParameters,
        final BlockingQueue<CollectionData> collectionDataQueue,
        final BlockingQueue<ByteBuffer[]> byteBufferQueue,
        final BufferSupplierAndPool bufferSupplierAndPool,
        final IAgentScheduledThreadPoolExecutor autoDataWriterExecutor,
        final List<IAgentScheduledFuture> publishFutures,
        final List<IAgentScheduledFuture> transformFutures,
        final List<Sink> autoDataSinks,
        final List<AnalyticsAutoDataTransform> autoDataTransforms,
        final MBeanServer mBeanServer) {

        // The four lists are appended to by start, so a caller of this constructor must pass
        // mutable lists.
        this.collectionDataQueue = collectionDataQueue;
        this.pendingPublishQueue = byteBufferQueue;

        this.bufferSupplierAndPool = bufferSupplierAndPool;

        this.writerParameters = writerParameters;
        this.sinkParameters = sinkParameters;

        this.autoDataWriterThreadPoolExecutor = autoDataWriterExecutor;

        this.publishFutures = publishFutures;
        this.transformFutures = transformFutures;
        this.autoDataSinks  = autoDataSinks;
        this.autoDataTransforms = autoDataTransforms;

        // This counter is also passed to each EventsServiceSink in getSinkWriterTask, so the
        // reported drop count is not limited to failed offers here.
        droppedCollectionDataCounter = new AgentAtomicLongImpl();

        this.mBeanServer = mBeanServer;

        logger.info("Initialized " + AnalyticsAutoDataWriter.class.getSimpleName() + " with writer parameters [" + writerParameters + "] and sink parameters [" + sinkParameters +"]");
    }

    /**
     * A helper method that initializes an {@code IAgentScheduledThreadPoolExecutor} to be used by the writer.
     */
    private static IAgentScheduledThreadPoolExecutor initializeThreadPoolExecutor(final WriterParameters writerParameters) {
        // No thread listeners are attached to the writer's threads.
        List<AgentThreadListener> agentThreadListeners = new ArrayList<>(0);

        AgentExecutorFactory agentExecutorFactory = new AgentExecutorFactory();
        AgentSchedulerThreadPoolExecutorFactory agentSchedulerThreadPoolExecutorFactory = new AgentSchedulerThreadPoolExecutorFactory(agentExecutorFactory);

        // For example, 2 publish tasks and 3 transform tasks give a pool of 5 threads.
        int threadPoolSize = writerParameters.getNumOfAutoDataPublishTasks() + writerParameters.getNumOfAutoDataTransformTasks();

        return agentSchedulerThreadPoolExecutorFactory.createExecutor(
            threadPoolSize,
            NAME_AUTO_DATA_WRITER_THREAD,
            agentThreadListeners,
            logger);
    }

    /**
     * instanceNumber is the loop index used in start and stop, which keeps the names the same in
     * both methods.
     */
    private static ObjectName createAutoDataPublishMBeanName(int instanceNumber) throws MalformedObjectNameException {
        return new ObjectName(String.format(AUTO_DATA_PUBLISH_MBEAN_NAME_TEMPLATE, instanceNumber));
    }

    private static ObjectName createAutoDataTransformMBeanName(int instanceNumber) throws MalformedObjectNameException {
        return new ObjectName(String.format(AUTO_DATA_TRANSFORM_MBEAN_NAME_TEMPLATE, instanceNumber));
    }

    /**
     * Non-blocking: when the queue is full the item is dropped, counted and false is returned, so
     * the caller's thread never waits.
     */
    @Override
    public boolean offer(CollectionData collectionData) {
        // Enqueue into the transform queue.
        boolean success = collectionDataQueue.offer(collectionData);

        if (!success) {
            long counter = droppedCollectionDataCounter.incrementAndGet();

            // Logs only the 1st drop and every 100th after that (100, 200, ...), and checks
            // isWarnEnabled first so no string is built when WARN is off.
            if (logger.isWarnEnabled() && (counter % 100 == 0 || counter == 1)) {
                // Use direct string concatenation to avoid wasting resources when WARN is disabled.
                logger.warn("Enqueuing CollectionData failed since CollectionData queue is full. " +
                    "This operation has failed [" + counter + "] time(s).");
            }
        }

        return success;
    }

    @Override
    public synchronized void start() {
        // Returns early only when both future lists already hold entries.
        if (!publishFutures.isEmpty() &&
            !transformFutures.isEmpty()) {
            //already started
            return;
        }

        // Each publish task is scheduled with zero delay, so it starts as soon as a pool thread is
        // free.
        for (int i = 0; i < writerParameters.getNumOfAutoDataPublishTasks(); i++) {

            SinkWriterTask autoDataPublisher = getSinkWriterTask();

            // Run Async task
            IAgentScheduledFuture publishTask = autoDataWriterThreadPoolExecutor.schedule(autoDataPublisher, 0, AgentTimeUnit.MILLISECONDS);

            // publishFutures contains Future objects representing a result of asynchronous computation of a single task.
            // Will need this later to cancel the task.
            publishFutures.add(publishTask);
            // The sink is kept so the metric getters and the MBean registration below can reach
            // it.
            autoDataSinks.add(autoDataPublisher.getSink());
        }

        // Every transform takes from the same collectionDataQueue and writes to the same
        // pendingPublishQueue, so the transforms compete for input items.
        for (int i = 0; i < writerParameters.getNumOfAutoDataTransformTasks(); i++) {

            AnalyticsAutoDataTransform autoDataTransform = getAutoDataTransform();

            IAgentScheduledFuture transformTask = autoDataWriterThreadPoolExecutor.schedule(autoDataTransform, 0, AgentTimeUnit.MILLISECONDS);

            transformFutures.add(transformTask);
            autoDataTransforms.add(autoDataTransform);
        }

        // MBean registration comes after the tasks are scheduled, and any failure here is only
        // logged, so the pipeline keeps running without its JMX view.
        try {

            // Create Self MBean
            ObjectName name = new ObjectName(AUTO_DATA_WRITER_MBEAN_NAME);
            // replaceMBean first removes any bean already registered under this name, because JMX
            // registerMBean throws when a name is already taken.
            replaceMBean(this, name);

            // Register the publish and transform tasks MBeans
            for (int i = 0; i < writerParameters.getNumOfAutoDataPublishTasks(); i++) {
                // Relies on autoDataSinks being filled in loop order above, so index i is publish
                // task i.
                replaceMBean(autoDataSinks.get(i), createAutoDataPublishMBeanName(i));
            }

            for (int i = 0; i < writerParameters.getNumOfAutoDataTransformTasks(); i++) {
                replaceMBean(autoDataTransforms.get(i), createAutoDataTransformMBeanName(i));
            }

        } catch (Error e) {
            logger.warn("Error occurred while registering MBean", e);
        } catch (Exception e) {
            logger.warn("Exception occurred while registering MBean", e);
        }

        logger.info("AnalyticsAutoDataWriter started.");
    }

    @Override
    public synchronized void stop() {
        // The first unregistration that throws, for example for a name that was never registered,
        // ends this block and the remaining names stay registered; the shutdown steps below still
        // run.
        try {

            // Unregister Self MBean
            ObjectName name = new ObjectName(AUTO_DATA_WRITER_MBEAN_NAME);

            mBeanServer.unregisterMBean(name);

            // Unregister the publish and transform tasks MBeans
            for (int i = 0; i < writerParameters.getNumOfAutoDataPublishTasks(); i++) {
                mBeanServer.unregisterMBean(createAutoDataPublishMBeanName(i));
            }

            for (int i = 0; i < writerParameters.getNumOfAutoDataTransformTasks(); i++) {
                mBeanServer.unregisterMBean(createAutoDataTransformMBeanName(i));
            }

        } catch (Exception e) {
            logger.warn("Error occurred while unregistering MBean", e);
        }

        // cancel(true) asks for running tasks to be interrupted; a transform blocked in take, or
        // polling Thread.interrupted in its loop, ends on interrupt.
        for (IAgentScheduledFuture publishFuture : publishFutures) {
            publishFuture.cancel(true);
        }

        for (IAgentScheduledFuture transformFuture : transformFutures) {
            transformFuture.cancel(true);
        }

        // Clearing drops any items that were not yet transformed or published.
        collectionDataQueue.clear();
        pendingPublishQueue.clear();

        // The pool is cleared only after the tasks have been cancelled.
        bufferSupplierAndPool.clear();


        // Each sink created in start is closed.
        for (Sink autoDataSink : autoDataSinks) {
            autoDataSink.close();
        }

        // shutdownNow comes last and also interrupts any task that did not react to the cancels.
        autoDataWriterThreadPoolExecutor.shutdownNow();

        logger.info("AnalyticsAutoDataWriter stopped.");
    }

    /**
     * Returns all byte buffers in the input array into the supplier for resetting and reuse.
     */
    @Override
    public void resetAndReturn(ByteBuffer[] byteBuffers) {
        // Each slot is set to null after its buffer is returned, so the array no longer points at
        // pooled buffers; the empty poison array runs zero iterations.
        for (int i = 0; i < byteBuffers.length; i++) {
            ByteBuffer byteBuffer = byteBuffers[i];
            /* Byte buffers coming from the supplier pool
             * are all fed from the UTF-8 encoder when encoding.
             */
            bufferSupplierAndPool.resetAndReturn(byteBuffer);
            byteBuffers[i] = null;
        }
    }

    /**
     * @return BufferSupplierAndPool Byte buffer size in bytes.
     */
    @Override
    public int getBufferSizeBytes() {
        // A fixed value, not read from bufferSupplierAndPool.
        return 4096;
    }

    @Override
    public int getNumRunningPublishTasks() {
        // Counts the tasks start created, not whether they are still alive.
        return autoDataSinks.size();
    }

    @Override
    public int getNumRunningTransformTasks() {
        return autoDataTransforms.size();
    }

    @Override
    public int getCollectionDataQueueSize() {
        return collectionDataQueue.size();
    }

    @Override
    public int getPendingPublishQueueSize() {
        return pendingPublishQueue.size();
    }

    @Override
    public long getNumCollectionDataMessagesDropped() {
        return droppedCollectionDataCounter.get();
    }

    @Override
    public long getNumPendingPublishMessagesDropped() {
        // Adds up each transform's failed offers to the pending publish queue.
        long droppedPendingPublishMessages = 0;

        for (AnalyticsAutoDataTransform transformTask : autoDataTransforms) {
            droppedPendingPublishMessages += transformTask.getNumTransformMessagesDropped();
        }

        return droppedPendingPublishMessages;
    }

    @Override
    public double getTransformThroughputPerSec() {
        // Adds up the last computed rate of each transform; for example rates of 40.0 and 60.5
        // report 100.5.
        double throughputPerSec = 0;

        for (AnalyticsAutoDataTransform transformTask : autoDataTransforms) {
            throughputPerSec += transformTask.getTransformThroughputPerSec();
        }

        return throughputPerSec;
    }

    @Override
    public double getPublishThroughputPerSec() {
        // Adds up the rate reported by each sink.
        double throughputPerSec = 0;

        for (Sink publishTask : autoDataSinks) {
            throughputPerSec += publishTask.getThroughputMsgsPerSec();
        }

        return throughputPerSec;
    }

    @Override
    public long getNumTransformedMessages() {
        // Sum of successful enqueues across all transforms since their counters were last cleared.
        long transformedMessages = 0;

        for (AnalyticsAutoDataTransform transformTask : autoDataTransforms) {
            transformedMessages += transformTask.getNumTransformedMessages();
        }

        return transformedMessages;
    }

    @Override
    public long getNumSentMessages() {
        // Sum of the sent counts reported by the sinks.
        long sentMessages = 0;

        for (Sink publishTask : autoDataSinks) {
            sentMessages += publishTask.getNumSentMessages();
        }

        return sentMessages;
    }

    @Override
    public long getNumTransformErrors() {
        // Sum of the JSON conversion failures counted by each transform.
        long transformErrors = 0;

        for (AnalyticsAutoDataTransform transformTask : autoDataTransforms) {
            transformErrors += transformTask.getNumTransformErrors();
        }

        return transformErrors;
    }

    @Override
    public long getNumSendErrors() {
        // Sum of the send errors reported by the sinks.
        long sendErrors = 0;

        for (Sink publishTask : autoDataSinks) {
            sendErrors += publishTask.getNumSendErrors();
        }

        return sendErrors;
    }

    @Override
    public void clearCounters() {
        // Each sink clears its own counters, and each transform resets its transformed, dropped
        // and error counts but keeps its last throughput value.
        for (Sink publishTask : autoDataSinks) {
            publishTask.clearCounters();
        }

        for (AnalyticsAutoDataTransform transformTask : autoDataTransforms) {
            transformTask.clearCounters();
        }
        
        // Also resets the counter the sinks share with offer.
        droppedCollectionDataCounter.set(0);
    }

    /**
     * Each call builds a new sink on the shared pending queue, with the empty poison array as its
     * stop input and this writer as the pool its buffers go back to.
     */
    public SinkWriterTask getSinkWriterTask() {
        Sink eventServiceSink = new EventsServiceSink(
            writerParameters.getInputPollMillis(),
            pendingPublishQueue,
            ASYNC_TASK_STOP_POISON_INPUT,
            this,
            sinkParameters,
            droppedCollectionDataCounter);

        return new SinkWriterTask(
            eventServiceSink,
            sinkParameters.getAutoDataSendBatchMax());
    }

    /**
     * Each call builds a new transform on the shared queues and buffer pool, using the throughput
     * interval from sinkParameters.
     */
    public AnalyticsAutoDataTransform getAutoDataTransform() {
        return new AnalyticsAutoDataTransform(
            collectionDataQueue,
            pendingPublishQueue,
            bufferSupplierAndPool,
            sinkParameters.getThroughputCollectionIntervalMillis());
    }

    /**
     * Catches both Error and Exception, so a failed registration never escapes to start.
     */
    private void replaceMBean(Object object, ObjectName name) {
        try {
            if (mBeanServer.isRegistered(name)) {
                mBeanServer.unregisterMBean(name);
            }

            mBeanServer.registerMBean(object, name);
        } catch (Error e) {
            // Swallow and log
            logger.warn("Error occurred while registering MBean", e);
        } catch (Exception e) {
            // Swallow and log
            logger.warn("Exception occurred while registering MBean", e);
        }
    }
}
