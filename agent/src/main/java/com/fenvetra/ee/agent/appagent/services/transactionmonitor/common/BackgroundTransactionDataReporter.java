/*
 * Moves metric values off transaction threads into a set of queues and reports them to their
 * aggregators from one scheduled task. process() starts the task on its first call, at a fixed 100
 * ms rate. It then puts each value into one of several queues, picked round-robin. run() empties
 * every queue and calls reportBypassBackgroundProcessing for each entry. A system property chooses
 * the queue kind. Circular queues are fixed-size ring buffers where writers wait when a buffer is
 * full, and the count of such waits drives growth in the number of queues. Blocking mode uses
 * ArrayBlockingQueue, with an optional per-thread pool of reusable elements.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.IMetricAggregatorBackgroundTask;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicLongImpl;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentAtomicLong;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

/**
 * <pre>
 * A queueing system for background processing of data that is generated during the course of a transaction
 * </pre>
 * 
 */
public class BackgroundTransactionDataReporter implements IAgentRunnable, IMetricAggregatorBackgroundTask
{

  /**
   * Entry type for blocking mode; it holds the value, its aggregator and, when pooling is on, the
   * producer thread whose pool takes the element back after the drain.
   */
  static class BackgroundReporterQueueElement implements IBackgroundReporterQueueElement {
    private IMetricAggregator  metricAggregator;
    private long metricValue;
    private Thread owningThread;

    BackgroundReporterQueueElement(long metricValue, IMetricAggregator metricAggregator) {
      // Leaves owningThread null, so no producer pool is tied to this element.
      this(metricValue, metricAggregator, null);
    }

    BackgroundReporterQueueElement(long metricValue, IMetricAggregator metricAggregator, Thread owningThread) {
      this.metricAggregator = metricAggregator;
      this.metricValue = metricValue;
      this.owningThread = owningThread;
    }

    BackgroundReporterQueueElement() {
    }

    IMetricAggregator getMetricAggregator() { return metricAggregator; }
    long getMetricValue() { return metricValue; }

    /**
     * Runs on the scheduler thread during runBlockingQueue and hands the value straight to the
     * aggregator's direct reporting path.
     */
    public void process() {
      metricAggregator.reportBypassBackgroundProcessing(metricValue);
    }
    /**
     * Refills a pooled element for reuse; owningThread stays as it was, so the element keeps going
     * back to the same thread's pool.
     */
    public void set(long metricValue, IMetricAggregator metricAggregator) {
      this.metricAggregator = metricAggregator;
      this.metricValue = metricValue;
    }
    public Thread getOwningThread() {
      return owningThread;
    }
  }


  static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.BackgroundTransactionDataReporter");

  private static final String QUEUE_TYPE_PROP_NAME = "appdynamics.background.transaction.reporter.queue.type";
  private static final String QUEUE_ELEMENT_POOL_NAME = "appdynamics.background.transaction.reporter.queue.element.pool";
  private static final String INITIAL_SIZE_PER_QUEUE_NAME = "appdynamics.background.transaction.reporter.initial.size.of.each.queue";
  private static final String QUEUE_MAX_SIZE_NAME = "appdynamics.background.transaction.reporter.max.queue.size";
  private static final String NUM_QUEUES_NAME = "appdynamics.background.transaction.reporter.number.of.queues";
  private static final String MAX_NUM_QUEUES_NAME = "appdynamics.background.transaction.reporter.max.number.of.queues";

  /**
   * runCountSinceExpansionCheck is post-incremented and compared with >=, so the check fires when
   * the counter reaches 50, which is every 51st run, about 5.1 seconds at the 100 ms rate.
   */
  private static final int CHECK_QUEUE_EXPANSION_FREQUENCY = 50;   // Every 5 seconds

  // Used to control the amount to expand the number of queues based on the percentage of process requests
  // have had to wait.  The first entry in each row below provides the percent wait threshold, while the
  // second designates the number of times the current number of queues the number of queues should be expanded
  // to when the percent wait falls below the defined threshold
  private static final float[][] QUEUE_EXPANSION_FACTOR =
      { {0.0f, 1.25f},
        {0.02f, 1.5f},
        {0.10f, 2.0f},
        {0.25f, 3.0f},
        {0.50f, 5.0f},
        {0.75f, 7.5f},
        {1.00f, 10.0f}
      };


  private final BackgroundTransactionDataReporterQueueType queueType;
  /**
   * Read only in blocking mode; it decides whether elements are recycled through thElementPool and
   * elemenPoolMapping.
   */
  private boolean queueElementPoolOK;

  /**
   * Only one of blockingQueues and queues is filled, depending on queueType; the other stays null,
   * and flushAllCaches tests both for null.
   */
  private ArrayList<BlockingQueue<IBackgroundReporterQueueElement>> blockingQueues;
  /**
   * Volatile because the scheduler thread swaps in a larger array during expansion while producer
   * threads read it.
   */
  private volatile BackgroundTransactionDataReporterQueue[] queues;
  private volatile int numberOfQueues;
  /**
   * Round-robin cursor that can overflow to negative values; getQueueIndex turns those back into
   * valid indexes.
   */
  private volatile int nextQueueIdx;
  private volatile boolean scheduled;
  private IAgentScheduledFuture scheduledFuture;
  /**
   * Drain buffers owned by the scheduler thread and reused across runs; runCircularQueue grows
   * them on demand.
   */
  private long[] drainTargetForMetricValue;
  private IMetricAggregator[] drainTargetForMetricAggregators;
  private int runCountSinceExpansionCheck;
  private int maxQueueSize;
  private int maxNumberOfQueues;
  private int sizeOfEachQueue;
  /**
   * numSets counts circular writes and numWaits counts writes that had to wait for a free slot;
   * both are reset at each expansion check.
   */
  private IAgentAtomicLong numSets = new AgentAtomicLongImpl();
  private IAgentAtomicLong numWaits = new AgentAtomicLongImpl();
  /**
   * Per-thread pool of recycled elements; elemenPoolMapping lets the drain thread find a
   * producer's pool from the element's owning Thread.
   */
  private ThreadLocal<java.util.concurrent.ConcurrentLinkedQueue<IBackgroundReporterQueueElement>> thElementPool;
  private com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BackgroundReporterElementPoolMapping elemenPoolMapping;


  /**
   * Reads configuration from system properties, with defaults of 20 queues. Circular mode adds a
   * 50-queue cap and a requested size of 100 per queue, which the queue class rounds up to 128
   * slots. Blocking mode gives each queue a capacity of 50000.
   */
  public BackgroundTransactionDataReporter() {
    queueType = getQueueType();
    numberOfQueues = StringOperations.safeParseInteger(
        SystemUtils.getProperty(NUM_QUEUES_NAME), 20);
    switch (queueType) {
      case circular:
        maxNumberOfQueues = StringOperations.safeParseInteger(
            SystemUtils.getProperty(MAX_NUM_QUEUES_NAME), 50);
        sizeOfEachQueue = StringOperations.safeParseInteger(
            SystemUtils.getProperty(INITIAL_SIZE_PER_QUEUE_NAME), 100);
        this.queues = new BackgroundTransactionDataReporterQueue[numberOfQueues];
        for (int i=0; i<numberOfQueues; i++)
          this.queues[i] = new BackgroundTransactionDataReporterQueue(sizeOfEachQueue);
        break;
      case blocking:
        this.blockingQueues = new ArrayList(numberOfQueues);
         maxQueueSize = StringOperations.safeParseInteger(
             SystemUtils.getProperty(QUEUE_MAX_SIZE_NAME), 50000);
        for (int i=0; i<numberOfQueues; i++)
          blockingQueues.add(i, new java.util.concurrent.ArrayBlockingQueue<IBackgroundReporterQueueElement>(maxQueueSize));
        // Element pooling is off unless the property parses to true.
        queueElementPoolOK = StringOperations.safeParseBoolean(SystemUtils.getProperty(QUEUE_ELEMENT_POOL_NAME), false);
        if (queueElementPoolOK) {
          thElementPool = new ThreadLocal<java.util.concurrent.ConcurrentLinkedQueue<IBackgroundReporterQueueElement>>();
          elemenPoolMapping = new BackgroundReporterElementPoolMapping();
        }
        break;
    }
  }

  /**
   * If the property is unset, the result is circular. If it names no enum constant, the method
   * logs a warning and also falls back to circular.
   */
  private BackgroundTransactionDataReporterQueueType getQueueType() {
    String stringQueueType = SystemUtils.getProperty(QUEUE_TYPE_PROP_NAME);
    BackgroundTransactionDataReporterQueueType returnQueueType;
    if (stringQueueType != null) {
      returnQueueType = EnumHelper.getEnum(BackgroundTransactionDataReporterQueueType.class, stringQueueType);
      if (returnQueueType == null) {
        logger.warn("Invalid " + QUEUE_TYPE_PROP_NAME + " property:" + stringQueueType + ".  Circular queue assumed");
        returnQueueType = BackgroundTransactionDataReporterQueueType.circular;
      }
    } else
      returnQueueType = BackgroundTransactionDataReporterQueueType.circular;
    return returnQueueType;
  }


  //  ---------------------------------------------------------------
  //  API implementation of IMetricAggregatorBackgroundTask
  //  ---------------------------------------------------------------

  public void process(long timeTaken, final IMetricAggregator metricAggregator) {
    // Reads the volatile flag without a lock for speed; schedule() checks it again under
    // synchronization, so the task is registered only once.
    if (!scheduled)
      schedule();
    switch (queueType) {
      case blocking:
        processBlockingQueue(timeTaken, metricAggregator);
        break;
      case circular:
        processCircularQueue(timeTaken, metricAggregator);
        break;
    }
    if (logger.isTraceEnabled())
      logger.trace("BackgroundReporter.process() has added an element to the queue");
  }


  /**
   * With pooling on, a thread's first call creates its pool and registers it under the current
   * Thread. After that, an element is taken from the pool when one is available; otherwise a new
   * element owned by this thread is built.
   */
  private void processBlockingQueue(long timeTaken, final IMetricAggregator metricAggregator) {
    IBackgroundReporterQueueElement queueElement;
    if (queueElementPoolOK) {
      java.util.concurrent.ConcurrentLinkedQueue<IBackgroundReporterQueueElement> queueOfElements = thElementPool.get();
      if (queueOfElements == null) {
        queueOfElements = new java.util.concurrent.ConcurrentLinkedQueue<IBackgroundReporterQueueElement>();
        thElementPool.set(queueOfElements);
        elemenPoolMapping.put(Thread.currentThread(), queueOfElements);
      }
      if (queueOfElements.isEmpty())
        queueElement = new BackgroundReporterQueueElement(timeTaken, metricAggregator, Thread.currentThread());
      else {
        queueElement = queueOfElements.remove();
        queueElement.set(timeTaken, metricAggregator);
      }
     } else
      queueElement = new BackgroundReporterQueueElement(timeTaken, metricAggregator, null);
    // offer does not block, and its boolean result is not checked here.
    blockingQueues.get(getQueueIndex()).offer(queueElement);
  }


  /**
   * Reads queues once into a local so that the modulo and the indexed array agree even if
   * expansion replaces the array meanwhile. getQueueIndex works from numberOfQueues, which can
   * briefly differ from this array's length.
   */
  private void processCircularQueue(long timeTaken, final IMetricAggregator metricAggregator) {
    numSets.incrementAndGet();
    BackgroundTransactionDataReporterQueue[] currentQueues = queues;
    // set returns true when the writer had to wait for the reader, and those waits feed the
    // expansion percentage.
    if (currentQueues[getQueueIndex() % currentQueues.length].set(timeTaken, metricAggregator))
      numWaits.incrementAndGet();
  }

  /**
   * Example: when nextQueueIdx wraps to Integer.MIN_VALUE with 20 queues, MIN_VALUE % 20 is -8,
   * which is negated to 8.
   */
  private int getQueueIndex() {
    int index = nextQueueIdx++ % numberOfQueues;
    if (index < 0)
      index = -index;
    return index;
  }


  //  ---------------------------------------------------------------
  //  API implementation of IAgentRunnable
  //  ---------------------------------------------------------------

  public void run() {
    switch(queueType) {
      case blocking:
        runBlockingQueues();
        break;
      case circular:
        runCircularQueues();
        break;
    }
  }

  private void runBlockingQueues() {
    for (BlockingQueue<IBackgroundReporterQueueElement> nextQueue : blockingQueues)
      runBlockingQueue(nextQueue);
  }

  /**
   * Sizes the list from the current count, then drainTo moves all available elements at once so
   * producers are not held while each one is processed. Processed elements go back to the owning
   * thread's pool if one is registered.
   */
  private void runBlockingQueue(final BlockingQueue<IBackgroundReporterQueueElement> blockingQueue) {
    List<IBackgroundReporterQueueElement> listOfElements = new ArrayList<IBackgroundReporterQueueElement>(blockingQueue.size());
    blockingQueue.drainTo(listOfElements);
    for (IBackgroundReporterQueueElement element : listOfElements) {
      element.process();
      if (queueElementPoolOK) {
        java.util.concurrent.ConcurrentLinkedQueue<IBackgroundReporterQueueElement> queueOfElements = elemenPoolMapping.get(element.getOwningThread());
        if (queueOfElements != null)
          queueOfElements.add(element);
      }
    }
  }

  /**
   * Drains every queue in the current array, then evaluates expansion on the scheduled cadence.
   */
  private void runCircularQueues() {
    if (logger.isTraceEnabled())
      logger.trace("BackgroundReporter.runCircularQueues() is waking up to process metric queue elements");
    for (BackgroundTransactionDataReporterQueue nextQueue : queues)
      runCircularQueue(nextQueue);
    if (runCountSinceExpansionCheck++ >= CHECK_QUEUE_EXPANSION_FREQUENCY) {
      expandNumberOfQueuesIfNecessary();
      runCountSinceExpansionCheck = 0;
    }
  }

  /**
   * The buffers grow to (numUsed+1)*2 when numUsed exceeds their length. For example, 10 used
   * slots give 22 entries. An empty queue reports 0 used, which gives 2 entries on first
   * allocation.
   */
  private void runCircularQueue(final BackgroundTransactionDataReporterQueue queue) {
    int numUsed = queue.getNumUsed();
    if (drainTargetForMetricValue != null) {
      if (numUsed > drainTargetForMetricValue.length) {
        drainTargetForMetricValue = new long[(numUsed+1) * 2];
        drainTargetForMetricAggregators = new IMetricAggregator[(numUsed+1) * 2];
      }
    } else {
      drainTargetForMetricValue = new long[(numUsed+1) * 2];
      drainTargetForMetricAggregators = new IMetricAggregator[(numUsed+1) * 2];
    }
    // drainInto fills from index 0 and stops early when a slot is not yet written, so the first
    // null aggregator marks the end of valid data.
    queue.drainInto(drainTargetForMetricValue, drainTargetForMetricAggregators);
    int numReturned = 0;
    for (int i=0; (i<drainTargetForMetricValue.length) && (drainTargetForMetricAggregators[i] != null); i++) {
      drainTargetForMetricAggregators[i].reportBypassBackgroundProcessing(drainTargetForMetricValue[i]);
      // Clearing each slot keeps the null end marker valid for the next drain and drops references
      // to aggregators.
      drainTargetForMetricAggregators[i] = null;
      numReturned++;
    }
    if (logger.isTraceEnabled())
      logger.trace("BackgroundReporter.runCircularQueue() processed " + Integer.toString(numReturned) + " metric queue elements");
  }

  /**
   * Reads and resets both counters for the next window. For example, 1000 sets with 30 waits gives
   * 0.03, which is at least 0.01, so the queues expand. With no sets the percentage is 0 and
   * nothing changes.
   */
  private void expandNumberOfQueuesIfNecessary() {
    // If at least one percent of the process requests had to wait on overflow records to be
    // cleared then the number of queues should be expanded to reduce the number of waits
    long numSets = this.numSets.get();
    long numWaits = this.numWaits.get();
    this.numSets.set(0);
    this.numWaits.set(0);
    float waitPct = numSets > 0
                    ? ((float) numWaits) / ((float) numSets)
                    : 0f;
    if (waitPct >= .01)
      expandNumberOfQueues(waitPct);
  }

  /**
   * Picks the factor from the row before the first row whose threshold exceeds waitPercent, and
   * keeps 10 when waitPercent is at or above 1.00. For example, 0.03 first falls below 0.10, so
   * 1.5 applies and 20 queues become 30. A result above maxNumberOfQueues is capped, so 0.60 with
   * factor 7.5 gives 150, capped to 50.
   */
  private void expandNumberOfQueues(float waitPercent) {
    if (logger.isDebugEnabled())
      logger.debug("Percent of process requests that had to wait is " + Float.toString(waitPercent));

    // Loop through the queue expansion table and determine the number of queues to expand to
    // based on the percent of process requests that had to wait for clearance of overflow
    // These number of queues is determined by multiplying the current number of queues by
    // the expansion factor corresponding to the wait percentage
    float expansionFactor = 10;
    for (int i=1; i < QUEUE_EXPANSION_FACTOR.length; i++)
      if (waitPercent < QUEUE_EXPANSION_FACTOR[i][0]) {
        expansionFactor = QUEUE_EXPANSION_FACTOR[i-1][1];
        break;
      }
    int newNumOfQueues = (int) (numberOfQueues * expansionFactor);
    if (newNumOfQueues > maxNumberOfQueues)
      newNumOfQueues = maxNumberOfQueues;

    // If the number of queues can be increased then expand the queues array
    if (newNumOfQueues > numberOfQueues) {
      // Copies the existing queue objects so that their undrained entries stay reachable. Writers
      // still holding the old array write into the same queue objects.
      BackgroundTransactionDataReporterQueue[] newQueues = new BackgroundTransactionDataReporterQueue[newNumOfQueues];
      System.arraycopy(queues, 0, newQueues, 0, numberOfQueues);
      for (int i=numberOfQueues; i<newNumOfQueues; i++)
        newQueues[i] = new BackgroundTransactionDataReporterQueue(sizeOfEachQueue);
      queues = newQueues;
      // Set after queues is published; processCircularQueue takes the modulo by the array length,
      // so a briefly stale count still indexes safely.
      numberOfQueues = newNumOfQueues;
      if (logger.isDebugEnabled()) logger.debug("Number of queues is now " + Integer.toString(numberOfQueues));
    }
  }

  /**
   * Synchronized with a repeated flag check so concurrent first callers schedule only once. The
   * task starts with no delay and repeats every 100 ms.
   */
  private synchronized void schedule() {
    if (scheduled) return;
    scheduledFuture = AgentSchedulerManager.getAgentGlobalScheduler().scheduleAtFixedRate(this, 0, 100, AgentTimeUnit.MILLISECONDS);
    scheduled = true;
  }


  //  ---------------------------------------------------------------
  //  API implementation of IMetricAggregatorBackgroundTask
  //  ---------------------------------------------------------------

  /**
   * This method is used to process any cached data for the current thread.  However, the BackgroundTransactionDataReporter
   * is a shared cache so there is no need to flush any thread data.
   */
  public void flushForCurrentThread() {
    // Do nothing
  }

  /**
   * This method flushes the entire system to get rid of any leftover data.  Use with care
   */
  public void flushAllCaches() {
    // Circular queues reset their sequences only when no writer is waiting. Blocking queues
    // discard their elements without handing them back to the thread pools.
    if (queues != null)
      for (BackgroundTransactionDataReporterQueue nextQueue : queues) {
        if (nextQueue != null) nextQueue.purgeData();
      }
    if (blockingQueues != null)
      for (BlockingQueue<IBackgroundReporterQueueElement> nextQueue : blockingQueues)
        nextQueue.clear();
  }

}
