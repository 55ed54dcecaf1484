/*
 * Builds JDBCConfiguration instances for a Dagger injector. The constructor keeps two providers,
 * and each get() asks both for a value and passes the config manager and limiter registry to the
 * JDBCConfiguration constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ReaperBasedCPMLimiterRegistry;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class JDBCConfiguration_Factory implements Factory<JDBCConfiguration> {
  private final Provider<IConfigManager> configManagerProvider;
  private final Provider<ReaperBasedCPMLimiterRegistry> reaperBasedCPMLimiterRegistryProvider;

  public JDBCConfiguration_Factory(Provider<IConfigManager> configManagerProvider,
                                   Provider<ReaperBasedCPMLimiterRegistry> reaperBasedCPMLimiterRegistryProvider) {
    // These asserts only run when the JVM has assertions enabled; otherwise a null provider is
    // stored and fails with a NullPointerException on the first get().
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert reaperBasedCPMLimiterRegistryProvider != null;
    this.reaperBasedCPMLimiterRegistryProvider = reaperBasedCPMLimiterRegistryProvider;
  }

  @Override
  public JDBCConfiguration get() {
    // A new JDBCConfiguration is built on every call and nothing here caches it.
    return new JDBCConfiguration(
        configManagerProvider.get(), 
        reaperBasedCPMLimiterRegistryProvider.get());
  }

  public static Factory<JDBCConfiguration> create(
      Provider<IConfigManager> configManagerProvider,
      Provider<ReaperBasedCPMLimiterRegistry> reaperBasedCPMLimiterRegistryProvider) {
    return new JDBCConfiguration_Factory(configManagerProvider, reaperBasedCPMLimiterRegistryProvider);
  }
}
