/*
 * Creates a new TurboExitPropertyListener from the config manager provider on each get call. The
 * listener's constructor registers it with that manager, so every instance built here is
 * registered.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TurboExitPropertyListener_Factory implements Factory<TurboExitPropertyListener> {
  private final Provider<IConfigManager> configManagerProvider;

  public TurboExitPropertyListener_Factory(Provider<IConfigManager> configManagerProvider) {  
    // This null check runs only when assertions are enabled.
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  @Override
  public TurboExitPropertyListener get() {  
    return new TurboExitPropertyListener(configManagerProvider.get());
  }

  public static Factory<TurboExitPropertyListener> create(Provider<IConfigManager> configManagerProvider) {  
    return new TurboExitPropertyListener_Factory(configManagerProvider);
  }
}
