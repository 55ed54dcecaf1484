/*
 * Carries a snapshot policy's decision: whether to take a snapshot, a human-readable reason, and
 * optionally the deciding policy, an eligibility evaluator and a diagnostic session id. Each
 * constructor fills a different subset of these fields, leaving the rest null or false.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.policy;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotPolicy;

public class SnapshotTrigger
{
  private boolean triggerSnapshot;
  private String detail;
  private SnapshotPolicy snapshotPolicy;
  private ISnapshotEligibility snapshotEligibility;
  private String diagnosticSessionID;
  /**
   * Shared "no snapshot" result that the policies here return; the field is public and not final,
   * and the object is mutable, so every holder sees the same instance and any change made to it.
   */
  public static SnapshotTrigger EMPTY_TRIGGER = new SnapshotTrigger();
  
  /**
   * Leaves triggerSnapshot false and every reference field null, which is the state EMPTY_TRIGGER
   * relies on.
   */
  public SnapshotTrigger() {}
  
  public SnapshotTrigger(boolean triggerSnapshot, String detail)
  {
    this.triggerSnapshot = triggerSnapshot;
    this.detail = detail;
  }
  
  public SnapshotTrigger(boolean triggerSnapshot, String detail, String diagnosticSessionID)
  {
    this.triggerSnapshot = triggerSnapshot;
    this.detail = detail;
    this.diagnosticSessionID = diagnosticSessionID;
  }
  
  /**
   * Leaves snapshotPolicy null; it can be filled in afterwards through setSnapshotPolicy.
   */
  public SnapshotTrigger(boolean triggerSnapshot, String detail, ISnapshotEligibility snapshotEligibility)
  {
    this.triggerSnapshot = triggerSnapshot;
    this.detail = detail;
    this.snapshotEligibility = snapshotEligibility;
  }
  
  public SnapshotTrigger(boolean triggerSnapshot, String detail, SnapshotPolicy snapshotPolicy, ISnapshotEligibility snapshotEligibility, String diagnosticSessionID)
  {
    this.triggerSnapshot = triggerSnapshot;
    this.detail = detail;
    this.snapshotPolicy = snapshotPolicy;
    this.snapshotEligibility = snapshotEligibility;
    this.diagnosticSessionID = diagnosticSessionID;
  }
  
  public boolean isTriggerSnapshot()
  {
    return this.triggerSnapshot;
  }
  
  public void setTriggerSnapshot(boolean triggerSnapshot)
  {
    this.triggerSnapshot = triggerSnapshot;
  }
  
  public String getDetail()
  {
    return this.detail;
  }
  
  public void setDetail(String detail)
  {
    this.detail = detail;
  }
  
  /**
   * Returns the evaluator passed to the eligibility-taking constructors, or null for the other
   * constructors.
   */
  public ISnapshotEligibility getEligibilityEvaluator()
  {
    return this.snapshotEligibility;
  }
  
  public SnapshotPolicy getSnapshotPolicy()
  {
    return this.snapshotPolicy;
  }
  
  public void setSnapshotPolicy(SnapshotPolicy snapshotPolicy)
  {
    this.snapshotPolicy = snapshotPolicy;
  }
  
  public String getDiagnosticSessionID()
  {
    return this.diagnosticSessionID;
  }
  
  /**
   * Example: the forced trigger from SnapshotRequestByPartnerPolicy prints "Snapshot Triggered
   * Forced Snapshot", while a firing trigger with a null detail prints "Snapshot Triggered null".
   */
  public String toString()
  {
    if (this.triggerSnapshot) {
      return "Snapshot Triggered " + this.detail;
    }
    return "Snapshot not triggered";
  }
}
