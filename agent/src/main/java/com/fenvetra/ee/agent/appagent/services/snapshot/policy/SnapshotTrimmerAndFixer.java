/*
 * Drops fast non-root segments from a snapshot before it is consolidated, keeping any segment that
 * has an error, is an end segment, or makes an exit call other than an async hand-off. preProcess
 * is called for each segment: it returns null for a trimmed segment and adds one to a shared
 * atomic count. processAll later reads that count to report how many segments were trimmed out of
 * the total, then passes the kept segments to the inherited consolidation.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.policy;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;

import java.util.List;

public class SnapshotTrimmerAndFixer
  extends SnapshotCallGraphConsolidator
{
  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.snapshot.SnapshotTrimmerAndFixer");
  /**
   * Compared directly with getTimeTaken(), so it must be in the same unit as the segment latency.
   */
  private final int minimumSnapshotTime;
  /**
   * Atomic so that preProcess calls on different threads each add one to the count without losing
   * updates.
   */
  private final AgentAtomicIntegerImpl trimCount;
  
  public SnapshotTrimmerAndFixer(SnapshotMetricHolder metricHolder, int timeLimit)
  {
    super(metricHolder);
    this.minimumSnapshotTime = timeLimit;
    this.trimCount = new AgentAtomicIntegerImpl(0);
  }
  
  /**
   * Example with timeLimit 10: a non-root segment that took 5 and has no error, no end flag and no
   * exit calls returns null, but a root segment that took 5 is kept.
   */
  public Snapshot preProcess(Snapshot snapshot, boolean isRoot)
  {
    logger.traceParams("Evaluating segment [{}] for BTid={}, latency={}, isRoot={}", new Object[] { snapshot.getSnapshotSequenceCounter(), snapshot.getTransactionId(), snapshot.getTimeTaken(), Boolean.valueOf(isRoot) });
    
    // The elapsed time is recorded in the finally block, so it is counted on the trim return as
    // well as on the keep path.
    long t1 = currentTimeNanos();
    try
    {
      if ((!isRoot) && (snapshot.getTimeTaken() < this.minimumSnapshotTime) && (!mustNotTrim(snapshot)))
      {
        logger.traceParams("Trimming segment [{}]", new Object[] { snapshot.getSnapshotSequenceCounter() });
        this.trimCount.incrementAndGet();
        return null;
      }
    }
    finally
    {
      long t2 = currentTimeNanos();
      recordProcessingTime(t2 - t1);
    }
    logger.traceParams("Keeping segment [{}]", new Object[] { snapshot.getSnapshotSequenceCounter() });
    return snapshot;
  }
  
  // Segments with errors, end segments, or any exit call other than an async hand-off are kept.
  private boolean mustNotTrim(Snapshot snapshot)
  {
    if ((snapshot.isErrorOccurred()) || (snapshot.isEndSegment())) {
      return true;
    }
    SnapshotExitCall[] exitCalls = snapshot.getExitCallSummary().getExitCalls();
    // With an empty exit-call array the loop does not run and the segment can be trimmed.
    int count = exitCalls.length;
    for (int i = 0; i < count; i++)
    {
      SnapshotExitCall exitCall = exitCalls[i];
      if (!isAsyncHandOff(exitCall)) {
        return true;
      }
    }
    return false;
  }
  
  public List<Snapshot> processAll(List<Snapshot> snapshots, Snapshot root)
  {
    int nTrimmed = this.trimCount.get();
    // Kept segments plus trimmed ones give the total; for example, 3 trimmed with 7 remaining is
    // reported as 3 out of 10.
    int nTotal = nTrimmed + snapshots.size();
    this.metricHolder.reportTrimmingStats(nTrimmed, nTotal);
    // A null root skips only the debug line; the stats are still reported and consolidation still
    // runs.
    if ((logger.isDebugEnabled()) && (root != null)) {
      logger.debugParams("Trimmed {} segments out of {} for BTid={}", new Object[] { Integer.valueOf(nTrimmed), Integer.valueOf(nTotal), root.getTransactionId() });
    }
    return super.processAll(snapshots, root);
  }
}
