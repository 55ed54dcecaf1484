package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicLongImpl;
import com.fenvetra.ee.util.spi.IAgentAtomicLong;

/**
 * <pre>
 * A queue object that allow multiple threads to write to the queue while a single thread reads
 * 
 * To use this queue, set data using the set method, and use drainInto to bring all the data to the reader
 * </pre>
 * 
 */
class BackgroundTransactionDataReporterQueue


{

  /**
   * sequence records which write sequence last filled this slot; the reader uses it to tell a
   * finished write from a slot not yet written.
   */
  private static class QueueEntry {
    long metricValue;
    IMetricAggregator aggregator;
    IAgentAtomicLong sequence = new AgentAtomicLongImpl(-1);
  }

  static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.BackgroundTransactionDataReporterQueue");

  private final QueueEntry[] queue;     // The queue array
  private int size;
  private final long mask;              // Used to determine the array slot to use when writing and reading
  private int numWaiting;
  private final IAgentAtomicLong nextWrite = new AgentAtomicLongImpl(-1);       // The next write sequence #
  private IAgentAtomicLong nextRead = new AgentAtomicLongImpl(-1);       // The next read sequence #


  /**
   * Capacity is rounded up to a power of two, minimum 8, so mask can map a sequence to a slot;
   * e.g. 100 becomes 128 and mask 127.
   */
  BackgroundTransactionDataReporterQueue(int size) {

    // Determine the size of the queue array
    this.size = 8;
    while (this.size < size) this.size <<= 1;

    // Create the queue array and initialize it
    mask = this.size - 1;
    queue = new QueueEntry[this.size];
    for (int i = 0; i < this.size; i++)
      queue[i] = new QueueEntry();
  }


  /**
   * Adds data to the queue.  This method will wait until a slot is free before returning
   *
   * @param value The metric value to make available
   * @return true if this request waited for a slot to become availalble, false otherwise
   */
  boolean set(long value, IMetricAggregator metricAggregator) {
    boolean hadToWait = false;
    boolean interrupted = false;
    try {

      // Get the next sequence number for the write slot.  The sequence number wraps
      // to zero after Long.MAX_VALUE
      long writeSequence = getNextWriteSlot();

      // Ensure that there is a free slot to put the data into
      long currentReadSequence = nextRead.get();
      int writeAheadOfRead = determineWriteAheadOfRead(writeSequence, currentReadSequence);
      // A writer may run at most size slots ahead of the reader; beyond that it would overwrite an
      // unread slot, so it waits.
      while (writeAheadOfRead > size) {
        hadToWait = true;
        // The wait is capped at 100 ms, so a missed notification only delays the writer and does
        // not stall it.
        try {
          waitForFreeSlots();
        } catch (InterruptedException ie) {
          interrupted = true;
        }
        currentReadSequence = nextRead.get();
        writeAheadOfRead = determineWriteAheadOfRead(writeSequence, currentReadSequence);
      }

      // Store the metric value, metric aggregator, and sequence number in the queue
      int arraySlot = getArraySlot(writeSequence);
      queue[arraySlot].metricValue = value;
      queue[arraySlot].aggregator = metricAggregator;
      // Sequence is written last so the reader never sees the sequence before the value and
      // aggregator for that slot.
      queue[arraySlot].sequence.set(writeSequence);
    } catch (Exception e) {
      // Handle any exceptions gracefully so they not affect the transaction
      logger.error("Unable to add metric data to background queue", e);
    }

    if (interrupted) Thread.currentThread().interrupt();
    return hadToWait;
  }



  /**
   * Returns the number of slots that the write sequence is ahead of the read sequence
   */
  private int determineWriteAheadOfRead(long writeCount, long readCount) {
    // Sequence numbers wrap to zero after Long.MAX_VALUE.  If the difference is not positive,
    // the write sequence is assumed to have wrapped and the distance is computed across the wrap
    int writeAheadOfRead = (int) (writeCount - readCount);
    // Across the wrap, e.g. read = Long.MAX_VALUE and write = 0, the distance is 0 + 0 + 1 = 1.
    if (writeAheadOfRead <= 0) writeAheadOfRead = (int) (writeCount + (Long.MAX_VALUE - readCount) + 1);
    return writeAheadOfRead;
  }


  /**
   * Gets the next sequence number to use when writing an entry to the queue
   */
  private long getNextWriteSlot() {
    long currentValue;
    long nextSlot;
    do {
      currentValue = nextWrite.get();
      // Wraps to 0 after Long.MAX_VALUE instead of going negative, matching the reader's wrap
      // rule.
      nextSlot = (currentValue == Long.MAX_VALUE) ? 0 : currentValue + 1;
    } while (!nextWrite.compareAndSet(currentValue, nextSlot));
    return nextSlot;
  }


  /**
   * Returns the next array slot to use for the read or write slot
   */
  private int getArraySlot(long writeSeqNum) {
    // Requires size to be a power of two; the sequences stay non-negative, so the masked value is
    // a valid index.
    return (int) (writeSeqNum & mask);
  }


  /**
   * Waits for free slots.  The method will return if a timeout has occurred or a waiting thread has been notified
   */
  private synchronized void waitForFreeSlots() throws InterruptedException {
    try {
      numWaiting++;
      wait(100);
    } finally {
      numWaiting--;
    }
  }


  /**
   * Reads values from the queue into the metricValueArray and aggregator up to the length
   * of the metricValueArray
   * NOTE: This implementation supports multiple thread writers and one reader.  If multiple readers
   * were to be adopted then additional logic would have to be added to ensure that the readers used
   * different sequence #'s
   *
   * @param drainMetricValuesArray  To contain the read metricValue data
   * @param drainMetricAggregatorArray To contain the read metricAggregator data
   */
  void drainInto(long[] drainMetricValuesArray, IMetricAggregator[] drainMetricAggregatorArray) {
    long readSequence = nextRead.get();
    for (int i=0; i<drainMetricValuesArray.length; i++) {

      // If no records are in the queue, then there is no more reading to do.  This will
      // occur when the current read sequence contains the same sequence number as the
      // current write sequence
      long writeSequence = nextWrite.get();
      // Equal sequences mean every claimed slot has been read.
      if (writeSequence == readSequence) break;

      // Set up to read next sequence number, wrapping to zero after Long.MAX_VALUE
      readSequence = (readSequence == Long.MAX_VALUE)
                      ? 0
                      : readSequence + 1;

      // If the sequence # for the read slot does not match the expected read sequence then
      // the slot has not been written yet and we have to exit until the background processing
      // task cycles again
      int arraySlot = getArraySlot(readSequence);
      // A writer may have claimed this sequence but not yet stored it; reading stops so slots are
      // consumed strictly in order.
      if (queue[arraySlot].sequence.get() != readSequence) break;

      // Read the value and then advance the sequence number
      drainMetricValuesArray[i] = queue[arraySlot].metricValue;
      drainMetricAggregatorArray[i] = queue[arraySlot].aggregator;
      // Advancing nextRead frees the slot for writers, so it must follow copying the slot's data.
      nextRead.set(readSequence);

      // Check if a writer is waiting for room to write, and wake the writer if necessary
      wakeUpWaiters();
    }
  }

  int getQueueSize() {
    return size;
  }

  /**
   *  Returns the number of slots used in the queue.  Note that this method does not provide
   *  an exact figure because the nextRead or nextWrite may be updated in other thread
   *  while this method is running
   */
  int getNumUsed() {
    long writeSequence = nextWrite.get();
    return determineWriteAheadOfRead(writeSequence, nextRead.get());
  }

  //  -------------------------------------------------
  //  Private methods
  //  -------------------------------------------------

  /**
   * Call notifyAll() if any write were waiting and are now ready to proceed
   */
  private synchronized void wakeUpWaiters() {
    // If any writers were waiting, then wake them up
    if (numWaiting > 0) {
      notifyAll();
    }
  }

  /**
   * This method purges all data.  Use with caution
   */
  synchronized void purgeData() {
    // Resetting while writers are waiting could break their sequence distance, so the purge is
    // skipped; an in-flight writer that is not waiting can still race with the reset.
    if (numWaiting == 0) {
      nextWrite.set(-1);
      nextRead.set(-1);
    }
  }

}
