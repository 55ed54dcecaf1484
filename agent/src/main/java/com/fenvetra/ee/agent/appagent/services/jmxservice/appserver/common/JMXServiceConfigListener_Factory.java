/*
 * Gives the injection graph JMXServiceConfigListener instances; both dependencies are read from
 * providers only inside get, not when the factory is made.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.JMXDomainsFinder;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory that creates a JMXServiceConfigListener from the repository and domain finder.
 */
public final class JMXServiceConfigListener_Factory implements Factory<JMXServiceConfigListener> {
  private final Provider<JMXMetricRepository> jmxMetricRepositoryProvider;

  private final Provider<JMXDomainsFinder> jmxDomainsFinderProvider;

  public JMXServiceConfigListener_Factory(Provider<JMXMetricRepository> jmxMetricRepositoryProvider,
      Provider<JMXDomainsFinder> jmxDomainsFinderProvider) {  
    // These asserts take effect only with assertions enabled, so a null provider otherwise
    // surfaces as a failure in get.
    assert jmxMetricRepositoryProvider != null;
    this.jmxMetricRepositoryProvider = jmxMetricRepositoryProvider;  
    assert jmxDomainsFinderProvider != null;
    this.jmxDomainsFinderProvider = jmxDomainsFinderProvider;
  }

  @Override
  public JMXServiceConfigListener get() {  
    // Each call asks both providers again and builds a new listener from the repository and domain
    // finder they return.
    return new JMXServiceConfigListener(jmxMetricRepositoryProvider.get(), jmxDomainsFinderProvider.get());
  }

  public static Factory<JMXServiceConfigListener> create(
      Provider<JMXMetricRepository> jmxMetricRepositoryProvider,
      Provider<JMXDomainsFinder> jmxDomainsFinderProvider) {  
    return new JMXServiceConfigListener_Factory(jmxMetricRepositoryProvider, jmxDomainsFinderProvider);
  }
}
