/*
 * Dagger provider for ManagedObjectFactory: each get() call builds a new factory from the
 * JMXServiceConfig that the injected provider supplies at that moment.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ManagedObjectFactory_Factory
  implements Factory<ManagedObjectFactory>
{
  private final Provider<JMXServiceConfig> jmxServiceConfigProvider;
  
  public ManagedObjectFactory_Factory(Provider<JMXServiceConfig> jmxServiceConfigProvider)
  {
    // The assert runs only when assertions are enabled with -ea; otherwise a null provider fails
    // later, in get().
    assert (jmxServiceConfigProvider != null);
    this.jmxServiceConfigProvider = jmxServiceConfigProvider;
  }
  
  @Override
  public ManagedObjectFactory get()
  {
    return new ManagedObjectFactory(this.jmxServiceConfigProvider.get());
  }
  
  public static Factory<ManagedObjectFactory> create(Provider<JMXServiceConfig> jmxServiceConfigProvider)
  {
    return new ManagedObjectFactory_Factory(jmxServiceConfigProvider);
  }
}
