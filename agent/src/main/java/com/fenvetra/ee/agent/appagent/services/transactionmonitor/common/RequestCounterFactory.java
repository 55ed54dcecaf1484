/*
 * Supplies the per-minute limits for each counter type, mostly taken from
 * TransactionSnapshotService. Methods returning IAgentAtomicInteger hand back the shared holder,
 * so its current value is read only when a limit is later fetched. Methods returning int compute a
 * fixed number at call time.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.snapshot.TransactionSnapshotService;
import com.fenvetra.ee.util.spi.IAgentAtomicInteger;

public class RequestCounterFactory
{
  public static IAgentAtomicInteger getMaxForSlow()
  {
    return TransactionSnapshotService.getMaxSnapshotsPerMinute();
  }
  
  public static int getMaxPerIdForSlow() {
    // Integer division by four: a limit of 20 gives 5 per id, and any limit below 4 gives 0.
    return TransactionSnapshotService.getMaxSnapshotsPerMinute().get() / 4;
  }
  
  public static IAgentAtomicInteger getMaxForStall() {
    return TransactionSnapshotService.getMaxSnapshotsPerMinute();
  }
  
  public static int getMaxPerIdForStall() {
    // Fixed per-id caps: 5 for stall, 2 for error and 10 for throwable.
    return 5;
  }
  
  public static IAgentAtomicInteger getMaxForDiagnostic() {
    return TransactionSnapshotService.getMaxSnapshotsPerMinute();
  }
  
  public static IAgentAtomicInteger getMaxPerIdForDiagnostic() {
    return TransactionSnapshotService.getMaxSnapshotsPerIdPerMinute();
  }
  
  public static IAgentAtomicInteger getMaxForError() {
    return TransactionSnapshotService.getMaxErrorSnapshotsPerMinute();
  }
  
  public static int getMaxPerIdForError() {
    return 2;
  }
  
  public static IAgentAtomicInteger getMaxForThrowable()
  {
    return TransactionSnapshotService.getMaxErrorTracesPerMinute();
  }
  
  public static int getMaxPerIdForThrowable() {
    return 10;
  }
  
  public static IAgentAtomicInteger getMaxForHotspot() {
    return TransactionSnapshotService.getMaxSnapshotsPerMinute();
  }
  
  public static int getMaxPerIdForHotspot() {
    return TransactionSnapshotService.getMaxSnapshotsPerMinute().get() / 4;
  }
}
