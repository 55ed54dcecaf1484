/*
 * Builds a DisablingHeaderReader from a configuration channel and a config manager taken from two
 * injected providers. Each get call asks both providers again and constructs a new reader, so
 * whether instances are shared depends on what the providers return.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DisablingHeaderReader_Factory implements Factory<DisablingHeaderReader> {
  private final Provider<IConfigurationChannel> configChannelProvider;

  private final Provider<IConfigManager> configManagerProvider;

  public DisablingHeaderReader_Factory(
      Provider<IConfigurationChannel> configChannelProvider, Provider<IConfigManager> configManagerProvider) {
    // These checks run only when the JVM has assertions enabled. Otherwise a null provider is
    // stored and fails later, in get.
    assert configChannelProvider != null;
    this.configChannelProvider = configChannelProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  @Override
  public DisablingHeaderReader get() {
    return new DisablingHeaderReader(
        configChannelProvider.get(), configManagerProvider.get());
  }

  public static Factory<DisablingHeaderReader> create(
      Provider<IConfigurationChannel> configChannelProvider, Provider<IConfigManager> configManagerProvider) {
    return new DisablingHeaderReader_Factory(configChannelProvider, configManagerProvider);
  }
}
