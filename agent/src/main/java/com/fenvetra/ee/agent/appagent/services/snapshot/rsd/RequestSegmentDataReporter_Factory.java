/*
 * Builds RequestSegmentDataReporter instances for the Dagger graph from three providers: the
 * scheduler manager, the RSD queue and the snapshot queue. Each get call asks every provider for a
 * value and constructs a new reporter, whose constructor immediately schedules its background
 * tasks.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.rsd;

import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RequestSegmentDataReporter_Factory implements Factory<RequestSegmentDataReporter> {
  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;
  private final Provider<RequestSegmentDataQueue> rsdQueueProvider;
  private final Provider<SnapshotQueue> snapshotQueueProvider;

  public RequestSegmentDataReporter_Factory(Provider<IAgentSchedulerManager> schedulerManagerProvider, Provider<RequestSegmentDataQueue> rsdQueueProvider, Provider<SnapshotQueue> snapshotQueueProvider) {
    // These checks apply only when the JVM runs with assertions enabled; otherwise a null provider
    // fails later in get.
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
    assert rsdQueueProvider != null;
    this.rsdQueueProvider = rsdQueueProvider;
    assert snapshotQueueProvider != null;
    this.snapshotQueueProvider = snapshotQueueProvider;
  }

  @Override
  public RequestSegmentDataReporter get() {
    return new RequestSegmentDataReporter(schedulerManagerProvider.get(), rsdQueueProvider.get(), snapshotQueueProvider.get());
  }

  /**
   * Static entry point equivalent to the constructor.
   */
  public static Factory<RequestSegmentDataReporter> create(Provider<IAgentSchedulerManager> schedulerManagerProvider, Provider<RequestSegmentDataQueue> rsdQueueProvider, Provider<SnapshotQueue> snapshotQueueProvider) {
    return new RequestSegmentDataReporter_Factory(schedulerManagerProvider, rsdQueueProvider, snapshotQueueProvider);
  }
}
