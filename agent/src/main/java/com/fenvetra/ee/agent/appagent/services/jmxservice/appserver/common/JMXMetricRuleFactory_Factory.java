/*
 * Supplies the injection graph with JMXMetricRuleFactory instances, pulling the attribute
 * definition factory from its provider only when get is called.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory that creates a JMXMetricRuleFactory from the attribute definition factory.
 */
public final class JMXMetricRuleFactory_Factory implements Factory<JMXMetricRuleFactory> {
  private final Provider<JMXAttributeDefinitionFactory> attributeDefinitionFactoryProvider;

  public JMXMetricRuleFactory_Factory(Provider<JMXAttributeDefinitionFactory> attributeDefinitionFactoryProvider) {  
    // The null check only runs when the JVM has assertions enabled; otherwise a null provider
    // fails later, in get.
    assert attributeDefinitionFactoryProvider != null;
    this.attributeDefinitionFactoryProvider = attributeDefinitionFactoryProvider;
  }

  @Override
  public JMXMetricRuleFactory get() {  
    // Builds a new factory on each call; whether repeated calls share one attribute definition
    // factory depends on the provider.
    return new JMXMetricRuleFactory(attributeDefinitionFactoryProvider.get());
  }

  public static Factory<JMXMetricRuleFactory> create(Provider<JMXAttributeDefinitionFactory> attributeDefinitionFactoryProvider) {  
    return new JMXMetricRuleFactory_Factory(attributeDefinitionFactoryProvider);
  }
}
