/*
 * Dagger-style Factory that builds a new SocketEventManager on each get(), taking its
 * ThreadLocalManager and IConfigManager from the injected providers at that moment.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SocketEventManager_Factory implements Factory<SocketEventManager> {
  private final Provider<ThreadLocalManager> managerProvider;

  private final Provider<IConfigManager> configManagerProvider;

  public SocketEventManager_Factory(
      Provider<ThreadLocalManager> managerProvider,
      Provider<IConfigManager> configManagerProvider) {
    // These asserts run only when the JVM has assertions enabled. Otherwise a null provider is
    // stored and throws a NullPointerException on the first get().
    assert managerProvider != null;
    this.managerProvider = managerProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  @Override
  public SocketEventManager get() {
    return new SocketEventManager(managerProvider.get(), configManagerProvider.get());
  }

  /**
   * Static entry point that returns the same factory the constructor builds, typed as Factory.
   */
  public static Factory<SocketEventManager> create(
      Provider<ThreadLocalManager> managerProvider,
      Provider<IConfigManager> configManagerProvider) {
    return new SocketEventManager_Factory(managerProvider, configManagerProvider);
  }
}
