/*
 * Forces a snapshot whenever the current transaction context says one must be taken for a
 * registered transaction, and reports itself as the ON_DEMAND policy.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.policy;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;

public class SnapshotRequestByPartnerPolicy
  implements ISnapshotPolicy
{
  /**
   * Every firing call returns this one shared instance, so changing it through its setters would
   * change the result for all callers.
   */
  private static final SnapshotTrigger TRIGGER = new SnapshotTrigger(true, "Forced Snapshot");
  
  public SnapshotPolicy getName()
  {
    return SnapshotPolicy.ON_DEMAND;
  }
  
  /**
   * Takes no settings from the global configuration because the decision comes only from the
   * transaction context.
   */
  public void configure(BTConfigurations globalSnapshotConfig) {}
  
  public SnapshotTrigger startSnapshot(ICurrentTransactionContext currentTransactionContext, long registeredTransactionId)
  {
    // An id of 0 or below gives the empty trigger, and because of short-circuiting
    // mustTakeSnapshot() is then never called.
    return (registeredTransactionId > 0L) && (currentTransactionContext.mustTakeSnapshot()) ? TRIGGER : SnapshotTrigger.EMPTY_TRIGGER;
  }
}
