/*
 * Builds an ETELatencyCorrelationDelegator for dependency injection from two providers, a
 * configuration channel and an ETELatencyCorrelationProperty. Every get() call asks both providers
 * again and constructs a new delegator, so this factory does not decide whether instances are
 * shared.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ETELatencyCorrelationDelegator_Factory implements Factory<ETELatencyCorrelationDelegator> {
  private final Provider<IConfigurationChannel> configChannelProvider;

  private final Provider<ETELatencyCorrelationProperty> eteLatencyCorrelationPropertyProvider;

  public ETELatencyCorrelationDelegator_Factory(Provider<IConfigurationChannel> configChannelProvider,
      Provider<ETELatencyCorrelationProperty> eteLatencyCorrelationPropertyProvider) {
    // These null checks run only when JVM assertions are enabled; otherwise a null provider
    // surfaces later as a NullPointerException in get().
    assert configChannelProvider != null;
    this.configChannelProvider = configChannelProvider;
    assert eteLatencyCorrelationPropertyProvider != null;
    this.eteLatencyCorrelationPropertyProvider = eteLatencyCorrelationPropertyProvider;
  }

  @Override
  public ETELatencyCorrelationDelegator get() {
    return new ETELatencyCorrelationDelegator(configChannelProvider.get(), eteLatencyCorrelationPropertyProvider.get());
  }

  public static Factory<ETELatencyCorrelationDelegator> create(
      Provider<IConfigurationChannel> configChannelProvider,
      Provider<ETELatencyCorrelationProperty> eteLatencyCorrelationPropertyProvider) {
    return new ETELatencyCorrelationDelegator_Factory(configChannelProvider, eteLatencyCorrelationPropertyProvider);
  }
}
