/*
 * Builds GeneratedClassChecker instances for dependency injection, taking the IConfigManager from
 * a provider at each get().
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GeneratedClassChecker_Factory implements Factory<GeneratedClassChecker> {
  private final Provider<IConfigManager> configManagerProvider;

  public GeneratedClassChecker_Factory(Provider<IConfigManager> configManagerProvider) {
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  @Override
  public GeneratedClassChecker get() {
    // Every call constructs a fresh checker, whose constructor registers it with the config
    // manager; the factory keeps no instance.
    return new GeneratedClassChecker(configManagerProvider.get());
  }

  public static Factory<GeneratedClassChecker> create(
      Provider<IConfigManager> configManagerProvider) {
    return new GeneratedClassChecker_Factory(configManagerProvider);
  }
}
