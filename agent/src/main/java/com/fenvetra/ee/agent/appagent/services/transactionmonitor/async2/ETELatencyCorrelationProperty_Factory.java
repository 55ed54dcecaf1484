/*
 * Dependency-injection factory for ETELatencyCorrelationProperty. Each get() fetches a config
 * manager from the provider and constructs a new property object, which registers itself as a
 * listener with that manager. The factory caches nothing, so two get() calls produce two
 * registered instances.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ETELatencyCorrelationProperty_Factory implements Factory<ETELatencyCorrelationProperty> {
  private final Provider<IConfigManager> configManagerProvider;

  public ETELatencyCorrelationProperty_Factory(Provider<IConfigManager> configManagerProvider) {    
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  @Override
  public ETELatencyCorrelationProperty get() {    
    return new ETELatencyCorrelationProperty(configManagerProvider.get());
  }

  public static Factory<ETELatencyCorrelationProperty> create(
      Provider<IConfigManager> configManagerProvider) {    
    return new ETELatencyCorrelationProperty_Factory(configManagerProvider);
  }
}
