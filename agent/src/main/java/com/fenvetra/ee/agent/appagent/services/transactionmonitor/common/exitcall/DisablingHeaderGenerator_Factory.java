/*
 * Dagger factory that builds a DisablingHeaderGenerator from providers of the configuration
 * channel and the config manager. Each get call constructs a new generator. Its constructor
 * registers the generator as a listener with both and may build the detailed header at once.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DisablingHeaderGenerator_Factory
  implements Factory<DisablingHeaderGenerator>
{
  private final Provider<IConfigurationChannel> configurationChannelProvider;
  private final Provider<IConfigManager> configManagerProvider;

  public DisablingHeaderGenerator_Factory(Provider<IConfigurationChannel> configurationChannelProvider, Provider<IConfigManager> configManagerProvider)
  {
    // These null checks run only when the JVM has assertions enabled.
    assert (configurationChannelProvider != null);
    this.configurationChannelProvider = configurationChannelProvider;
    assert (configManagerProvider != null);
    this.configManagerProvider = configManagerProvider;
  }

  public DisablingHeaderGenerator get()
  {
    // Both providers are queried again on every call, in argument order.
    return new DisablingHeaderGenerator(this.configurationChannelProvider.get(), this.configManagerProvider.get());
  }

  public static Factory<DisablingHeaderGenerator> create(Provider<IConfigurationChannel> configurationChannelProvider, Provider<IConfigManager> configManagerProvider)
  {
    return new DisablingHeaderGenerator_Factory(configurationChannelProvider, configManagerProvider);
  }
}
