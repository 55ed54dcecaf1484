/*
 * Dagger factory for ReactiveStreamsConfiguration: each get call asks the provider for a config
 * manager and constructs a new configuration with it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.reactivestreams;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ReactiveStreamsConfiguration_Factory implements Factory<ReactiveStreamsConfiguration> {
  private final Provider<IConfigManager> configManagerProvider;

  public ReactiveStreamsConfiguration_Factory(Provider<IConfigManager> configManagerProvider) {
    // Checked only when the JVM runs with assertions enabled; otherwise a null provider is stored
    // and fails later, in get.
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  @Override public ReactiveStreamsConfiguration get() {
    return new ReactiveStreamsConfiguration(configManagerProvider.get());
  }

  public static Factory<ReactiveStreamsConfiguration> create(Provider<IConfigManager> configManagerProvider) {
    return new ReactiveStreamsConfiguration_Factory(configManagerProvider);
  }
}
