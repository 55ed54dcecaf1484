/*
 * Supplies QueryHandler instances for Dagger, each built from the JMXServiceConfig that the
 * provider returns at the time of the get() call.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver;

import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class QueryHandler_Factory implements Factory<QueryHandler> {
  private final Provider<JMXServiceConfig> jmxServiceConfigProvider;

  public QueryHandler_Factory(Provider<JMXServiceConfig> jmxServiceConfigProvider) {  
    assert jmxServiceConfigProvider != null;
    this.jmxServiceConfigProvider = jmxServiceConfigProvider;
  }

  @Override
  public QueryHandler get() {
    // Every get() creates a new QueryHandler, so the cached WebSphere pattern is not shared
    // between instances from this factory.
    return new QueryHandler(jmxServiceConfigProvider.get());
  }

  public static Factory<QueryHandler> create(Provider<JMXServiceConfig> jmxServiceConfigProvider) {
    return new QueryHandler_Factory(jmxServiceConfigProvider);
  }
}
