/*
 * Declares two hooks around a transaction context: one to start a snapshot given heuristic caller
 * component ids, and one to finish and report it with the BT type.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

import java.util.List;

public interface ISnapshotManager {
  public void startSnapshotIfNeeded(ICurrentTransactionContext toTrack, List<Long> heuristicCallersComponents);
  public void finishAndReportSnapshotIfNeeded(ICurrentTransactionContext toTrack, int btType);
}
