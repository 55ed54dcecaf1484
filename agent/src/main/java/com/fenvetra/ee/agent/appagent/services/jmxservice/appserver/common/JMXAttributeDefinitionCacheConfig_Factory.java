/*
 * Dagger factory for JMXAttributeDefinitionCacheConfig. get() takes an IConfigManager from its
 * provider and constructs a new config object, which registers itself with that manager. This
 * factory makes a new object on every get(), and create() wraps the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class JMXAttributeDefinitionCacheConfig_Factory implements Factory<JMXAttributeDefinitionCacheConfig> {
  private final Provider<IConfigManager> configManagerProvider;

  public JMXAttributeDefinitionCacheConfig_Factory(Provider<IConfigManager> configManagerProvider) {  
    // Checked only when assertions are enabled.
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  @Override public JMXAttributeDefinitionCacheConfig get() {
    return new JMXAttributeDefinitionCacheConfig(configManagerProvider.get());
  }

  public static Factory<JMXAttributeDefinitionCacheConfig> create(Provider<IConfigManager> configManagerProvider) {  
    return new JMXAttributeDefinitionCacheConfig_Factory(configManagerProvider);
  }
}
