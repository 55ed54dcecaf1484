/*
 * Dagger factory for JMXAttributeDefinitionFactory. get() takes a
 * JMXAttributeDefinitionCacheConfig from its provider and constructs a new factory object on each
 * call, while create() wraps the constructor so callers receive it as a Factory.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class JMXAttributeDefinitionFactory_Factory implements Factory<JMXAttributeDefinitionFactory> {
  private final Provider<JMXAttributeDefinitionCacheConfig> configProvider;

  public JMXAttributeDefinitionFactory_Factory(Provider<JMXAttributeDefinitionCacheConfig> configProvider) {  
    // Checked only when assertions are enabled.
    assert configProvider != null;
    this.configProvider = configProvider;
  }

  @Override public JMXAttributeDefinitionFactory get() {
    return new JMXAttributeDefinitionFactory(configProvider.get());
  }

  public static Factory<JMXAttributeDefinitionFactory> create(Provider<JMXAttributeDefinitionCacheConfig> configProvider) {  
    return new JMXAttributeDefinitionFactory_Factory(configProvider);
  }
}
