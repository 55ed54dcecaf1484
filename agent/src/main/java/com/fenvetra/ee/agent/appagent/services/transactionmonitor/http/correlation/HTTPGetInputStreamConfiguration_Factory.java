/*
 * Dagger factory that builds a new HTTPGetInputStreamConfiguration on each get call, taking the
 * config manager from its provider at that moment. The constructor then registers the new object
 * as a property-change listener. The assert rejects a null provider only when JVM assertions are
 * enabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HTTPGetInputStreamConfiguration_Factory implements Factory<HTTPGetInputStreamConfiguration> {
  private final Provider<IConfigManager> configManagerProvider;

  public HTTPGetInputStreamConfiguration_Factory(Provider<IConfigManager> configManagerProvider) {
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  @Override
  public HTTPGetInputStreamConfiguration get() {
    return new HTTPGetInputStreamConfiguration(
        configManagerProvider.get());
  }

  public static Factory<HTTPGetInputStreamConfiguration> create(
      Provider<IConfigManager> configManagerProvider) {
    return new HTTPGetInputStreamConfiguration_Factory(configManagerProvider);
  }
}
