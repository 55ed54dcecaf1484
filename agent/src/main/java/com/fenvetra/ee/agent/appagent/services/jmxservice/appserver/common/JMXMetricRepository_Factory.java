/*
 * Dagger factory that builds JMXMetricRepository through its injected constructor, taking the
 * helper, rule factory and domains finder from three providers.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.JMXDomainsFinder;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class JMXMetricRepository_Factory implements Factory<JMXMetricRepository> {

  private final Provider<JMXMetricReporterHelper> helperProvider;

  private final Provider<JMXMetricRuleFactory> jmxRuleFactoryProvider;

  private final Provider<JMXDomainsFinder> jmxDomainsFinderProvider;

  public JMXMetricRepository_Factory(Provider<JMXMetricReporterHelper> helperProvider,
      Provider<JMXMetricRuleFactory> jmxRuleFactoryProvider,
      Provider<JMXDomainsFinder> jmxDomainsFinderProvider) {
    // These null checks run only when Java assertions are enabled at runtime.
    assert helperProvider != null;
    this.helperProvider = helperProvider;
    assert jmxRuleFactoryProvider != null;
    this.jmxRuleFactoryProvider = jmxRuleFactoryProvider;
    assert jmxDomainsFinderProvider != null;
    this.jmxDomainsFinderProvider = jmxDomainsFinderProvider;
  }

  /**
   * Each call builds a new repository and asks each provider for its value again.
   */
  @Override
  public JMXMetricRepository get() {
    return new JMXMetricRepository(
        helperProvider.get(), jmxRuleFactoryProvider.get(), jmxDomainsFinderProvider.get());
  }

  /**
   * Equivalent to calling the constructor with the same three providers.
   */
  public static Factory<JMXMetricRepository> create(Provider<JMXMetricReporterHelper> helperProvider,
      Provider<JMXMetricRuleFactory> jmxRuleFactoryProvider,
      Provider<JMXDomainsFinder> jmxDomainsFinderProvider) {
    return new JMXMetricRepository_Factory(
        helperProvider, jmxRuleFactoryProvider, jmxDomainsFinderProvider);
  }
}
