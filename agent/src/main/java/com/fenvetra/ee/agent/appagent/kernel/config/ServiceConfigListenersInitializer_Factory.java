/*
 * Supplies ServiceConfigListenersInitializer instances for Dagger. It keeps providers for the
 * config manager and the JMX listener, and each get pulls both and builds a new initializer, which
 * registers the listener again.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.JMXServiceConfigListener;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ServiceConfigListenersInitializer_Factory implements Factory<ServiceConfigListenersInitializer> {
  private final Provider<IConfigManager> configManagerProvider;
  private final Provider<JMXServiceConfigListener> configListenerProvider;

  public ServiceConfigListenersInitializer_Factory(Provider<IConfigManager> configManagerProvider, Provider<JMXServiceConfigListener> configListenerProvider) {  
    // These asserts run only when assertions are enabled with -ea. Otherwise a null provider is
    // accepted and causes a NullPointerException in get.
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert configListenerProvider != null;
    this.configListenerProvider = configListenerProvider;
  }

  @Override public ServiceConfigListenersInitializer get() {  
    return new ServiceConfigListenersInitializer(configManagerProvider.get(), configListenerProvider.get());
  }

  public static Factory<ServiceConfigListenersInitializer> create(Provider<IConfigManager> configManagerProvider, Provider<JMXServiceConfigListener> configListenerProvider) {  
    return new ServiceConfigListenersInitializer_Factory(configManagerProvider, configListenerProvider);
  }
}
