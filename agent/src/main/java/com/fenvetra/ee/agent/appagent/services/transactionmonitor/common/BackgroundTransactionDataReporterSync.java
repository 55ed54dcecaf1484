/*
 * Moves metric values from application threads to a scheduled background run that reports them to
 * their aggregators. It uses one of two queue schemes, chosen once from a system property. In
 * blocking mode, each value is wrapped in an element and offered round-robin to one of several
 * bounded ArrayBlockingQueues, optionally reusing elements from per-thread pools. In circular
 * mode, values recorded inside a transaction collect in a per-thread batch of 200, which goes to
 * one of several resizable circular queues when full or when flushForCurrentThread() is called.
 * The first process() call schedules run() every 200 ms to drain every queue, and in circular mode
 * to periodically grow queues whose writers had to wait.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.IMetricAggregatorBackgroundTask;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.util.ClearableThreadLocal;
import com.fenvetra.ee.agent.util.ThreadArrayContainer;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.thread.ThreadUtil;
import com.fenvetra.ee.util.collections.ICircularQueueElement;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BackgroundTransactionDataReporterSync implements IAgentRunnable, IMetricAggregatorBackgroundTask
{
    
    /**
     * Carries one value and its aggregator through a blocking queue; process() hands the value
     * directly to the aggregator through reportBypassBackgroundProcessing.
     */
    static class BackgroundReporterQueueElement implements IBackgroundReporterQueueElement, ICircularQueueElement
    {

        private IMetricAggregator metricAggregator;
        private long timeTaken;
        /**
         * Thread whose element pool this element goes back to after processing; null when pooling
         * is off, and runBlockingQueue only consults it when pooling is on.
         */
        private Thread owningThread;
        
        BackgroundReporterQueueElement(long timeTaken, IMetricAggregator metricAggregator)
        {
            this(timeTaken, metricAggregator, null);
        }
        
        BackgroundReporterQueueElement(long timeTaken, IMetricAggregator metricAggregator, Thread owningThread)
        {
            this.metricAggregator = metricAggregator;
            this.timeTaken = timeTaken;
            this.owningThread = owningThread;
        }
        
        /**
         * Leaves the aggregator null, so process() must not be called before set() or copy() has
         * filled it.
         */
        BackgroundReporterQueueElement()
        {
        }
        
        IMetricAggregator getMetricAggregator()
        {
            return this.metricAggregator;
        }

        long getTimeTaken()
        {
            return this.timeTaken;
        }
        
        @Override
        public void process()
        {
            this.metricAggregator.reportBypassBackgroundProcessing(this.timeTaken);
        }

        @Override
        public void set(long timeTaken, IMetricAggregator metricAggregator)
        {
            this.metricAggregator = metricAggregator;
            this.timeTaken = timeTaken;
        }

        @Override
        public Thread getOwningThread()
        {
            return this.owningThread;
        }

        /**
         * Copies all three fields; the argument must be a BackgroundReporterQueueElement or the
         * cast throws ClassCastException.
         */
        public void copy(ICircularQueueElement copyFrom)
        {
            BackgroundReporterQueueElement otherQueueElement = (BackgroundReporterQueueElement)copyFrom;
            this.metricAggregator = otherQueueElement.metricAggregator;
            this.timeTaken = otherQueueElement.timeTaken;
            this.owningThread = otherQueueElement.owningThread;
        }
        
    }
    
    //  fixed batch size for the per-thread metric value and aggregator arrays
    
    private static final int BATCH_SIZE = 200;
    /**
     * Per-thread batch of up to BATCH_SIZE value/aggregator pairs stored at matching indexes,
     * filled by batchMetricRequest and handed to a circular queue when full or flushed.
     */
    private static class BatchedMetricRequestsForThread
    {
        BatchedMetricRequestsForThread()
        {
            // Records the creating thread's id, which getBatchForCurrentThread compares with the
            // caller's id to decide whether the cached batch may be reused.
            this.threadId = ThreadUtil.getThreadId(Thread.currentThread());
            this.metricValue = new long[BATCH_SIZE];
            this.metricAggregatorArray = new IMetricAggregator[BATCH_SIZE];
        }
        long threadId;
        
        /**
         * Number of filled slots and the next index to write; slots at or past it hold stale data
         * after reset().
         */
        int numMetricsStored;
        
        long[] metricValue;
        IMetricAggregator[] metricAggregatorArray;
        
        /**
         * Appends a pair and returns true once all 200 slots are filled; the caller must hand off
         * and reset the batch then, since another save would write index 200 and throw
         * ArrayIndexOutOfBoundsException.
         */
        boolean saveNewRequest(long metricValue, IMetricAggregator metricAggregator)
        {
            this.metricValue[this.numMetricsStored] = metricValue;
            this.metricAggregatorArray[this.numMetricsStored] = metricAggregator;
            this.numMetricsStored++;
            return (this.numMetricsStored == BATCH_SIZE);
        }
        
        /**
         * Only rewinds the count; the arrays keep their old contents until later saves overwrite
         * them.
         */
        void reset()
        {
            this.numMetricsStored = 0;
        }
    }
    
    
    //  batch of the thread that used it last; most calls come from the same thread
    private BatchedMetricRequestsForThread cachedBatchedMetricRequestsForThread = null;
    
    /**
     * Holds the batch for threads whose id is THREAD_ARRAY_SIZE or more; lower ids use
     * batchedRequestsForThreads instead.
     */
    private final ClearableThreadLocal<BatchedMetricRequestsForThread> tlBatchedMetricRequestsForThread = 
        new ClearableThreadLocal<BatchedMetricRequestsForThread>(); 
    
    static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.BackgroundTransactionDataReporterSync");

    private static final String QUEUE_TYPE_PROP_NAME = "appdynamics.background.transaction.reporter.queue.type";

    //  applies to blocking queue only
    private static final String QUEUE_ELEMENT_POOL_NAME = "appdynamics.background.transaction.reporter.queue.element.pool";

    private static final String INITIAL_SIZE_PER_QUEUE_NAME = "appdynamics.background.transaction.reporter.initial.size.of.each.queue";
    private static final String QUEUE_MAX_SIZE_NAME = "appdynamics.background.transaction.reporter.max.queue.size";
    private static final String NUM_QUEUES_NAME = "appdynamics.background.transaction.reporter.number.of.queues";

    private static final int CHECK_QUEUE_EXPANSION_FREQUENCY = 50;                          //  once every 10 secs @200msecs

    //  NOTE:  this table must be in numeric sequence ascending.
    private static final float[][] QUEUE_EXPANSION_FACTOR = 
        //  wait percent w thrds,   corresponding x incr in size

        {{0.000F,                   1.25F },
         {0.020F,                   1.50F },
         {0.100F,                   2.00F },
         {0.250F,                   3.00F },
         {0.500F,                   5.00F },
         {0.750F,                   7.50F },
         {1.000F,                   10.0F }};
        
    /**
     * Runs counted since the last expansion check; only runCircularQueues reads and updates it.
     */
    private int runCountSinceExpansionCheck;
    
    /**
     * Fixed at construction; process, run and flushForCurrentThread all switch on it, and only the
     * structures of this mode are created.
     */
    private final BackgroundTransactionDataReporterQueueType queueType;
    
    /**
     * True only in blocking mode with the pool property set; it governs both taking elements from
     * and returning them to per-thread pools.
     */
    private boolean queueElementPoolOK;
    
    //  Blocking queue version; the queues are created unfair.
    private ArrayList<BlockingQueue<IBackgroundReporterQueueElement>> blockingQueues;
    
    //  circular version; queues are picked round-robin through getQueueIndex()
    private BackgroundTransactionDataReporterQueueSync[] queues;
    
    private final int numberOfQueues;
    /**
     * Round-robin counter read and advanced by getQueueIndex from any calling thread.
     */
    private volatile int nextQueueIdx;
    /**
     * Volatile so process() can skip the synchronized schedule() once scheduling is done; it is
     * set only inside schedule().
     */
    private volatile boolean scheduled;
    
    /**
     * Capacity of each blocking queue and upper bound for circular queue growth; defaults to
     * 50000.
     */
    private final int maxQueueSize;
    private IAgentScheduledFuture scheduledFuture;

    /**
     * Buffers reused across runs and filled by drainInto in runCircularQueue; allocated on first
     * use and only ever replaced by larger ones.
     */
    private long[] drainTargetForTimeTaken; 
    private IMetricAggregator[] drainTargetForMetricAggregators;

    private ThreadLocal<ConcurrentLinkedQueue<IBackgroundReporterQueueElement>> thElementPool;//  only used in case of blocking queues with
                                                                        //  pooling
    
    private BackgroundReporterElementPoolMapping elementPoolMapping;    //  same caveat-- only used in case of blocking queues
    
    /**
     * Per-thread batches for thread ids below THREAD_ARRAY_SIZE; created in circular mode only.
     */
    private ThreadArrayContainer<BatchedMetricRequestsForThread> batchedRequestsForThreads;
    private static final int THREAD_ARRAY_SIZE = 1000;
    
    
    /**
     * Reads the queue type, the queue count (default 50) and the maximum queue size (default
     * 50000) from system properties, then builds only the chosen mode's structures: blocking mode
     * leaves queues and batchedRequestsForThreads null, circular mode leaves blockingQueues and
     * the pool fields null.
     */
    public BackgroundTransactionDataReporterSync()
    {
        this.queueType = this.getQueueType();
        this.numberOfQueues = StringOperations.safeParseInteger(SystemUtils.getProperty(NUM_QUEUES_NAME), 50);
        this.maxQueueSize = StringOperations.safeParseInteger(SystemUtils.getProperty(QUEUE_MAX_SIZE_NAME), 50000);
        switch (this.queueType)
        {
            case blocking:
                //  several queues so that callers spread their elements across them

                this.nextQueueIdx = 0;

                this.blockingQueues = new ArrayList<BlockingQueue<IBackgroundReporterQueueElement>>(this.numberOfQueues);
                for (int i = 0; i < this.numberOfQueues; i++)
                {
                    // Each queue is bounded at maxQueueSize; offer() in processBlockingQueue does
                    // not block, and it does not add the element when the chosen queue is full.
                    this.blockingQueues.add(i,
                                            new ArrayBlockingQueue<IBackgroundReporterQueueElement>(
                                                this.maxQueueSize));
                }
                
                //  element pooling
                this.queueElementPoolOK = StringOperations.safeParseBoolean(
                                                        SystemUtils.getProperty(QUEUE_ELEMENT_POOL_NAME),
                                                        false);
                if (this.queueElementPoolOK)
                {
                    //  per-thread pools of reusable queue elements, mapped by owning thread
                    this.thElementPool = new ThreadLocal<ConcurrentLinkedQueue<IBackgroundReporterQueueElement>>();
                    this.elementPoolMapping = new BackgroundReporterElementPoolMapping();
                }
                
                break;

            case circular:
                // Starting capacity of each circular queue, default 100; expandQueueIfNecessary
                // may grow it later.
                int initialSize = StringOperations.safeParseInteger(SystemUtils.getProperty(INITIAL_SIZE_PER_QUEUE_NAME), 100);
                this.queues = new BackgroundTransactionDataReporterQueueSync[this.numberOfQueues];
                for (int i = 0; i < this.numberOfQueues; i++)
                {
                    this.queues[i] = new BackgroundTransactionDataReporterQueueSync(initialSize);
                }
                
                this.batchedRequestsForThreads = new ThreadArrayContainer<BatchedMetricRequestsForThread>(
                    BatchedMetricRequestsForThread.class, THREAD_ARRAY_SIZE);
                
                break;
                
        }
    }

    //  circular queue is the default
    private BackgroundTransactionDataReporterQueueType getQueueType()
    {
        // The value is matched to an enum constant through EnumHelper; an unset property gives
        // circular, and an unmatched value logs a warning and also gives circular.
        String stringQueueType = SystemUtils.getProperty(QUEUE_TYPE_PROP_NAME);
        if (stringQueueType != null)
        {
            BackgroundTransactionDataReporterQueueType returnQueueType = 
                EnumHelper.getEnum(BackgroundTransactionDataReporterQueueType.class, stringQueueType);
            if (returnQueueType == null)
            {
                logger.warn("Invalid " + QUEUE_TYPE_PROP_NAME + " properprty:" + stringQueueType + ".  Circular queue assumed");
                returnQueueType = BackgroundTransactionDataReporterQueueType.circular;
            }
            return returnQueueType;
        }
        else
        {
            return BackgroundTransactionDataReporterQueueType.circular;
        }
    }
    
    /**
     *  Hands the metric value to the configured queue and schedules the reporter if needed
     */
    @Override
    public void process(long timeTaken, IMetricAggregator metricAggregator)
    {
        // Dispatches on the mode fixed at construction, then makes sure the background run is
        // scheduled; the volatile check lets most calls skip the lock in schedule().
        switch (this.queueType)
        {
            case blocking:
                this.processBlockingQueue(timeTaken, metricAggregator);
                break;
            case circular:
                this.processCircularQueue(timeTaken, metricAggregator);
                break;
        }
        
        if (this.logger.isTraceEnabled())
        {
            this.logger.trace("BackgroundReporter.process() has added an element to the queue");
        }
        
        if (!this.scheduled)
        {
            this.schedule();
        }
    }
    
    /**
     * With pooling on, the calling thread's pool is created and registered in elementPoolMapping
     * on first use, so runBlockingQueue can return processed elements to it. An empty pool yields
     * a new element owned by this thread; otherwise a pooled element is refilled with set().
     */
    private void processBlockingQueue(long timeTaken, IMetricAggregator metricAggregator)
    {
        IBackgroundReporterQueueElement queueElement;
        if (this.queueElementPoolOK)
        {
            ConcurrentLinkedQueue<IBackgroundReporterQueueElement> pool = this.thElementPool.get();

            if (pool == null)
            {
                pool = new ConcurrentLinkedQueue<IBackgroundReporterQueueElement>();
                this.thElementPool.set(pool);
                this.elementPoolMapping.put(Thread.currentThread(), pool);
            }
            if (pool.isEmpty())
            {
                queueElement = new BackgroundReporterQueueElement(timeTaken, metricAggregator, Thread.currentThread());
            }
            else
            {
                queueElement = pool.remove();
                queueElement.set(timeTaken, metricAggregator);
            }
        }
        else
        {
            queueElement = new BackgroundReporterQueueElement(timeTaken, metricAggregator, null);
        }
        this.blockingQueues.get(this.getQueueIndex()).offer(queueElement);
    }
    
    /**
     * Returns the next queue in turn: with 50 queues, counter values 0, 1, ..., 49, 50 map to 0,
     * 1, ..., 49, 0. After the int counter overflows it is negative and Java's % keeps the sign,
     * so -7 % 50 = -7 is negated to 7 to stay a valid index.
     */
    private int getQueueIndex()
    {
        int iReturn = (this.nextQueueIdx++) % this.numberOfQueues;
        //  could we be out of synch?  Sure, but not a big deal.
        if (iReturn < 0)
        {
            iReturn = -iReturn;
        }
        return iReturn;
    }
    
    private void processCircularQueue(long timeTaken, IMetricAggregator metricAggregator)
    {
        //  see if there is a current transaction.   If there is, batch the
        //  metric request and don't immediately enage the circular queue
        if (TransactionMonitoringService.getTransactionMonitor().getCurrentTransaction() != null)
        {
            this.batchMetricRequest(timeTaken, metricAggregator);
        }
        else
        {
            //  reporting would have happened on this thread anyway 
            metricAggregator.reportBypassBackgroundProcessing(timeTaken);
        }

    }


    
    /**
     * Enlists the task in the execution service to process data at regular intervals from the
     * queues
     */
    private synchronized void schedule()
    {
        // Checks the flag again under the lock, so threads that passed the unlocked check in
        // process() together schedule the task only once; it then runs with no initial delay every
        // 200 ms.
        if (!this.scheduled)
        {
            this.scheduledFuture = AgentSchedulerManager.getAgentGlobalScheduler().scheduleAtFixedRate(this,
                                                                                                       0L,
                                                                                                       200L,
                                                                                                       AgentTimeUnit.MILLISECONDS);
            this.scheduled = true;
        }
    }
    
    /**
     * The report data processor implementation
     */
    @Override
    public void run()
    {
        // Catches every Throwable, so a failure while reporting is logged instead of leaving run()
        // as an exception.
        try
        {
            switch (this.queueType)
            {
                case blocking:
                    this.runBlockingQueues();
                    break;
                    
                case circular:
                    this.runCircularQueues();
                    break;
            }
        }
        catch (Throwable t)
        {
            this.logger.error("Exception " + t.toString() + " caught during run()", t);
        }
    }
    
    private void runBlockingQueues()
    {
        for (BlockingQueue<IBackgroundReporterQueueElement> nextQueue : this.blockingQueues)
        {
            this.runBlockingQueue(nextQueue);
        }
    }

    /**
     * drainTo moves the elements present at that moment into a local list pre-sized to the queue's
     * current size, so elements offered during processing wait for the next run. With pooling on,
     * each processed element goes back to its owning thread's pool if the mapping has one for that
     * thread.
     */
    private void runBlockingQueue(BlockingQueue<IBackgroundReporterQueueElement> blockingQueue)
    {
        List<IBackgroundReporterQueueElement> listOfElements = new ArrayList<IBackgroundReporterQueueElement>(blockingQueue.size());
        blockingQueue.drainTo(listOfElements);
        for (IBackgroundReporterQueueElement element : listOfElements)
        {
            element.process();
            if (this.queueElementPoolOK)
            {
                //  get the element owner thread's pool in the mapping and place this in the pool
                
                ConcurrentLinkedQueue<IBackgroundReporterQueueElement> pool = this.elementPoolMapping.get(element.getOwningThread());
                if (pool != null)
                {
                    pool.add(element);
                }
            }
        }
    }

    private void runCircularQueues()
    {
        boolean testForExpansion = false;
        if (this.logger.isTraceEnabled())
        {
            this.logger.trace("BackgroundReporter.runCircularQueues() is waking up to process metric queue elements");
        }
        
        // The post-increment compares the old count, so the check fires on every 51st run: counts
        // 0 to 49 pass, count 50 triggers it and resets to 0, and every queue is then checked in
        // that same run.
        if (this.runCountSinceExpansionCheck++ >= CHECK_QUEUE_EXPANSION_FREQUENCY)
        {
            this.runCountSinceExpansionCheck = 0;
            testForExpansion = true;
        }
        for (BackgroundTransactionDataReporterQueueSync nextQueue : this.queues)
        {
            this.runCircularQueue(nextQueue, testForExpansion);
        }
    }

    private void runCircularQueue(BackgroundTransactionDataReporterQueueSync queue, boolean testForExpansion)
    {
        // numUsed is read before draining to size the shared buffers. They are replaced by arrays
        // of (numUsed + 1) * 2 only when numUsed exceeds the current length; for example, 300 used
        // elements against a 202-slot buffer give 602 slots.
        int numUsed = queue.getNumUsed();
        
        if (this.drainTargetForTimeTaken != null)
        {
            if (numUsed > this.drainTargetForTimeTaken.length)
            {
                //  grow the drain buffers
                this.drainTargetForTimeTaken = new long[(numUsed + 1) * 2];
                this.drainTargetForMetricAggregators = new IMetricAggregator[(numUsed + 1) * 2];
            }
        }
        else
        {
            //  initial allocation
            this.drainTargetForTimeTaken = new long[(numUsed + 1) * 2];
            this.drainTargetForMetricAggregators = new IMetricAggregator[(numUsed + 1) * 2];
        }
        
        queue.drainInto(this.drainTargetForTimeTaken, this.drainTargetForMetricAggregators);
        
        int iNumToReturn = 0;
        
        long timeTaken;
        IMetricAggregator metricAggregator;
        // Processes consecutive slots from index 0 and stops at the first null aggregator or the
        // end of the buffer. Nulling each processed slot also keeps a later, shorter drain from
        // reaching entries left behind by this one.
        for (int i = 0; 
             i < this.drainTargetForTimeTaken.length
                && (metricAggregator = this.drainTargetForMetricAggregators[i]) != null; i++, iNumToReturn++)
        {
            //  now process
            timeTaken = this.drainTargetForTimeTaken[i];
            metricAggregator = this.drainTargetForMetricAggregators[i];
            metricAggregator.reportBypassBackgroundProcessing(timeTaken);

            //  clear the reference so the aggregator is not held by the drain buffer
            this.drainTargetForMetricAggregators[i] = null;
        }
        
        
        if (this.logger.isTraceEnabled())
        {
            this.logger.trace("BackgroundReporter.runCircularQueue() processed " + Integer.toString(iNumToReturn) + " metric queue elements");

        }
        
        if (testForExpansion)
        {
            this.expandQueueIfNecessary(queue);
        }
    }
    
    /**
     * Queues already at maxQueueSize, and queues whose writers never waited, stay as they are.
     * Otherwise the factor comes from the last row whose threshold is not above waitPercent. For
     * 0.05 the first higher threshold is 0.100 in row 2, so row 1's 1.50 applies and a 1000-slot
     * queue becomes 1500, capped at maxQueueSize. A waitPercent of 1.0 or more finds no higher
     * threshold and keeps the 10.0 default, and the int cast truncates fractions.
     */
    private void expandQueueIfNecessary(BackgroundTransactionDataReporterQueueSync queue)
    {
        if (queue.getQueueSize() < this.maxQueueSize)
        {
            float waitPercent = queue.getWaitPercentage();
            if (waitPercent > 0)
            {
                float expansionFactor = QUEUE_EXPANSION_FACTOR[QUEUE_EXPANSION_FACTOR.length - 1][1];
                for(int i = 1; i < QUEUE_EXPANSION_FACTOR.length; i++)
                {
                    if (waitPercent < QUEUE_EXPANSION_FACTOR[i][0])
                    {
                        //  at the threshold that straddles this waitPercent factor
                        expansionFactor = QUEUE_EXPANSION_FACTOR[i - 1][1];
                        break;
                    }
                }
                
                int newQueueSize = (int)(queue.getQueueSize() * expansionFactor);
                if (newQueueSize > this.maxQueueSize)
                {
                    newQueueSize = this.maxQueueSize;
                }
                queue.expandQueue(newQueueSize);
            }
        }
    }

    //  saves managing the batch per request
    private BatchedMetricRequestsForThread getBatchForCurrentThread()
    {
        // The shared cached batch is reused only while its recorded thread id matches the
        // caller's. Otherwise the batch is looked up in batchedRequestsForThreads for ids below
        // THREAD_ARRAY_SIZE, or in the thread-local for higher ids, and created and stored there
        // on first use. Callers, not this method, update the cache.
        BatchedMetricRequestsForThread currentBatch = this.cachedBatchedMetricRequestsForThread;
        Thread currentThread = Thread.currentThread();
        if (currentBatch == null || currentBatch.threadId != ThreadUtil.getThreadId(currentThread))
        {
            long threadId = ThreadUtil.getThreadId(currentThread);
            if (threadId < THREAD_ARRAY_SIZE)
            {
                currentBatch = this.batchedRequestsForThreads.get(currentThread);
            }
            else
            {
                currentBatch = this.tlBatchedMetricRequestsForThread.get();
            }
            
            if (currentBatch == null)
            {
                currentBatch = new BatchedMetricRequestsForThread();
                if (threadId < THREAD_ARRAY_SIZE)
                {
                    this.batchedRequestsForThreads.set(currentThread, currentBatch);
                }
                else
                {
                    this.tlBatchedMetricRequestsForThread.set(currentBatch);
                }
    
            }
        }
        return currentBatch;
    }
    
    private void batchMetricRequest(long metricValue, IMetricAggregator metricAggregator)
    {
        // When this save fills the batch, its arrays and count go to the next round-robin circular
        // queue, and the batch is rewound so the same arrays take the following values.
        BatchedMetricRequestsForThread currentBatch = getBatchForCurrentThread();
        
        if (currentBatch.saveNewRequest(metricValue, metricAggregator))
        {   
            this.queues[this.getQueueIndex()].set(
                currentBatch.metricValue,
                currentBatch.metricAggregatorArray,
                currentBatch.numMetricsStored);
            
            currentBatch.reset();
        }
        // Remembers this thread's batch so its next call can skip the container lookup in
        // getBatchForCurrentThread.
        this.cachedBatchedMetricRequestsForThread = currentBatch;
    }
    
    /**
     * we capitalize here by adding the current batch, even if all elements have not been occupied to
     * the circular metric queue
     * 
     */
    @Override
    public void flushForCurrentThread()
    {
        // Only circular mode keeps per-thread batches; in blocking mode each value is queued on
        // its own, so there is nothing to flush.
        if (this.queueType == BackgroundTransactionDataReporterQueueType.circular)
        {
            BatchedMetricRequestsForThread currentBatch = getBatchForCurrentThread();
            
            // An empty batch is not handed to any queue.
            if (currentBatch.numMetricsStored > 0)
            {   
                this.queues[this.getQueueIndex()].set(
                    currentBatch.metricValue,
                    currentBatch.metricAggregatorArray,
                    currentBatch.numMetricsStored);
                
                currentBatch.reset();
            }
            this.cachedBatchedMetricRequestsForThread = currentBatch;
        }
        
    }

    /**
     * Discards pending data rather than reporting it: batches held by threads, data in circular
     * queues and elements in blocking queues are all dropped. The null checks are needed because
     * only one mode's structures exist.
     */
    @Override
    public void flushAllCaches()
    {
        //  clear the thread-local batches held by all threads
        try
        {
            this.tlBatchedMetricRequestsForThread.unsafeClear();
        }
        catch (ReflectionException e)
        {    
            // A failed clear is only logged, and the remaining caches are still cleared.
            this.logger.error("Got " + e.toString() + " in flushAllCaches, attempting to clear ThreadLocal", e);
        }
        
        if (this.queues != null)
        {
            for (BackgroundTransactionDataReporterQueueSync nextQueue : this.queues)
            {
                if (nextQueue != null)
                {
                    nextQueue.purgeData();
                }
            }
        }
        // Cleared so that no thread keeps reusing a batch just released from the containers.
        this.cachedBatchedMetricRequestsForThread = null;
        if (this.batchedRequestsForThreads != null)
        {
            this.batchedRequestsForThreads.clear();
        }
        if (this.blockingQueues != null)
        {
            for (BlockingQueue<IBackgroundReporterQueueElement> nextQueue : this.blockingQueues)
            {
                nextQueue.clear();
            }
        }
    }

}
