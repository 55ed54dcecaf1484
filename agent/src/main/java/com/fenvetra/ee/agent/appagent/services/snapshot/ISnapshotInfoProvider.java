/*
 * Declares the snapshot bookkeeping an implementation exposes: a detail-mode flag, a
 * current-snapshot counter moved up and down, and counters for completed snapshots and for dropped
 * and taken callstack samples.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

public interface ISnapshotInfoProvider {
  public void setDetailMode(boolean detailMode);
  public boolean isDetailMode();
  public void incrementNumberOfCurrentSnapshots();
  public void decrementNumberOfCurrentSnapshots();
  public void incrementCompletedShapshots(String id, String metricName);
  public void incrementDroppedCallstackSamples();
  public void incrementCallstackSamplesTaken();
}
