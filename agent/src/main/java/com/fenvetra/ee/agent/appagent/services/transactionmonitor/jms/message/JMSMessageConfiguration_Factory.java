/*
 * Creates JMSMessageConfiguration instances for the dependency injection container, taking the
 * IConfigManager from a Provider. Each get() call builds a new instance, so any single-instance
 * scoping comes from the container.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class JMSMessageConfiguration_Factory implements Factory<JMSMessageConfiguration> {
  private final Provider<IConfigManager> configManagerProvider;

  public JMSMessageConfiguration_Factory(Provider<IConfigManager> configManagerProvider) {
    // Only checked when assertions are enabled; otherwise a null provider fails later in get().
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  @Override
  public JMSMessageConfiguration get() {
    return new JMSMessageConfiguration(configManagerProvider.get());
  }

  public static Factory<JMSMessageConfiguration> create(Provider<IConfigManager> configManagerProvider) {
    return new JMSMessageConfiguration_Factory(configManagerProvider);
  }
}
