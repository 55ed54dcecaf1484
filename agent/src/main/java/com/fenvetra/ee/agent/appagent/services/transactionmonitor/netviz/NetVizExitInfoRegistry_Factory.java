/*
 * Implements Dagger's Factory for NetVizExitInfoRegistry: each get() takes an
 * IConfigurationChannel from the provider and constructs a new registry with it, and create wraps
 * a provider in such a factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NetVizExitInfoRegistry_Factory implements Factory<NetVizExitInfoRegistry> {
  private final Provider<IConfigurationChannel> configChannelProvider;

  public NetVizExitInfoRegistry_Factory(Provider<IConfigurationChannel> configChannelProvider) {  
    // Checked only when assertions are enabled with -ea.
    assert configChannelProvider != null;
    this.configChannelProvider = configChannelProvider;
  }

  @Override
  @SuppressWarnings("synthetic-access")
  public NetVizExitInfoRegistry get() {  
    return new NetVizExitInfoRegistry(configChannelProvider.get());
  }

  public static Factory<NetVizExitInfoRegistry> create(Provider<IConfigurationChannel> configChannelProvider) {  
    return new NetVizExitInfoRegistry_Factory(configChannelProvider);
  }
}
