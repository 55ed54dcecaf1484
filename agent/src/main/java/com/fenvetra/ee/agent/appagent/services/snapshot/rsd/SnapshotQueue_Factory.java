/*
 * Supplies SnapshotQueue instances for the Dagger graph, pulling the configuration channel and the
 * RSD queue from their providers on every get call and passing them to the constructor, so the
 * queue shares whatever RSD queue that provider returns.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.rsd;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SnapshotQueue_Factory implements Factory<SnapshotQueue> {
  private final Provider<IConfigurationChannel> configChannelProvider;
  private final Provider<RequestSegmentDataQueue> rsdQueueProvider;

  public SnapshotQueue_Factory(Provider<IConfigurationChannel> configChannelProvider, Provider<RequestSegmentDataQueue> rsdQueueProvider) {
    // Null checks run only with assertions enabled.
    assert configChannelProvider != null;
    this.configChannelProvider = configChannelProvider;
    assert rsdQueueProvider != null;
    this.rsdQueueProvider = rsdQueueProvider;
  }

  @Override
  public SnapshotQueue get() {
    return new SnapshotQueue(configChannelProvider.get(), rsdQueueProvider.get());
  }

  public static Factory<SnapshotQueue> create(Provider<IConfigurationChannel> configChannelProvider, Provider<RequestSegmentDataQueue> rsdQueueProvider) {
    return new SnapshotQueue_Factory(configChannelProvider, rsdQueueProvider);
  }
}
