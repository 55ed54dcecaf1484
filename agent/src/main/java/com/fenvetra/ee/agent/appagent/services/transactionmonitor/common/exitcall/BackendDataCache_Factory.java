/*
 * Dagger factory that builds a BackendDataCache from a provider of the config manager. Each get
 * call constructs a new cache and takes the config manager from the provider at that moment.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BackendDataCache_Factory
  implements Factory<BackendDataCache>
{
  private final Provider<IConfigManager> configManagerProvider;

  public BackendDataCache_Factory(Provider<IConfigManager> configManagerProvider)
  {
    // This null check runs only when the JVM has assertions enabled.
    assert (configManagerProvider != null);
    this.configManagerProvider = configManagerProvider;
  }

  public BackendDataCache get()
  {
    return new BackendDataCache(this.configManagerProvider.get());
  }

  public static Factory<BackendDataCache> create(Provider<IConfigManager> configManagerProvider)
  {
    return new BackendDataCache_Factory(configManagerProvider);
  }
}
