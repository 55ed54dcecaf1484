/*
 * Single enum constant acting as a stateless provider; get builds a new InstanceCounterFactory on
 * every call.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory.instancecount;

import dagger.internal.Factory;

public enum InstanceCounterFactory_Factory implements Factory<InstanceCounterFactory> {
  INSTANCE;

  @Override
  public InstanceCounterFactory get() {  
    return new InstanceCounterFactory();
  }

  public static Factory<InstanceCounterFactory> create() {
    return INSTANCE;
  }
}
