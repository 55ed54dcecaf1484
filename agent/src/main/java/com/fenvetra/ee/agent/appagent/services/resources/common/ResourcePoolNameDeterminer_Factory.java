/*
 * Supplies ResourcePoolNameDeterminer instances through Dagger's Factory interface, with one enum
 * constant serving as the shared, stateless factory.
 */
package com.fenvetra.ee.agent.appagent.services.resources.common;

import dagger.internal.Factory;

public enum ResourcePoolNameDeterminer_Factory implements Factory<ResourcePoolNameDeterminer> {
  INSTANCE;

  @Override public ResourcePoolNameDeterminer get() {  
    return new ResourcePoolNameDeterminer();
  }

  public static Factory<ResourcePoolNameDeterminer> create() {
    return INSTANCE;
  }
}
