/*
 * A Dagger factory that builds a new LoggerRuleApplier on every call to get. It fetches the BCI
 * engine and config manager from their providers at that moment, not when the factory is
 * constructed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LoggerRuleApplier_Factory implements Factory<LoggerRuleApplier> {
  private final Provider<IBCIEngineService> bciEngineProvider;
  private final Provider<IConfigManager> configManagerProvider;

  public LoggerRuleApplier_Factory(
      Provider<IBCIEngineService> bciEngineProvider,
      Provider<IConfigManager> configManagerProvider) {
    // Null providers are caught only when assertions are enabled.
    assert bciEngineProvider != null;
    this.bciEngineProvider = bciEngineProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  @Override
  public LoggerRuleApplier get() {
    return new LoggerRuleApplier(
        bciEngineProvider.get(),
        configManagerProvider.get());
  }

  public static Factory<LoggerRuleApplier> create(
      Provider<IBCIEngineService> bciEngineProvider,
      Provider<IConfigManager> configManagerProvider) {
    return new LoggerRuleApplier_Factory(bciEngineProvider, configManagerProvider);
  }
}
