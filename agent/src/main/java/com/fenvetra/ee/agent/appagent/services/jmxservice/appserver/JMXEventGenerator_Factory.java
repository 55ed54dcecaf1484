/*
 * Builds JMXEventGenerator instances for Dagger. Each get() call pulls a ManagedObjectFactory and
 * an IAgentEventDataHandler from the two providers it holds.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IAgentEventDataHandler;
import com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common.ManagedObjectFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class JMXEventGenerator_Factory implements Factory<JMXEventGenerator> {
  private final Provider<ManagedObjectFactory> managedObjectFactoryProvider;
  private final Provider<IAgentEventDataHandler> agentEventDataHandlerProvider;

  public JMXEventGenerator_Factory(Provider<ManagedObjectFactory> managedObjectFactoryProvider, Provider<IAgentEventDataHandler> agentEventDataHandlerProvider) {  
    // These null checks are asserts, so they run only when the JVM has assertions enabled;
    // otherwise a null provider shows up later as a NullPointerException in get().
    assert managedObjectFactoryProvider != null;
    this.managedObjectFactoryProvider = managedObjectFactoryProvider;
    assert agentEventDataHandlerProvider != null;
    this.agentEventDataHandlerProvider = agentEventDataHandlerProvider;
  }

  @Override
  public JMXEventGenerator get() {
    // Each call builds a new generator and asks both providers again, in constructor-argument
    // order.
    return new JMXEventGenerator(managedObjectFactoryProvider.get(), agentEventDataHandlerProvider.get());
  }

  public static Factory<JMXEventGenerator> create(Provider<ManagedObjectFactory> managedObjectFactoryProvider, Provider<IAgentEventDataHandler> agentEventDataHandlerProvider) {
    return new JMXEventGenerator_Factory(managedObjectFactoryProvider, agentEventDataHandlerProvider);
  }
}
