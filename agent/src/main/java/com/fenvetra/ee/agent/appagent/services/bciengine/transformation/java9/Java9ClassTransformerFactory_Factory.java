/*
 * Enum-singleton Dagger Factory: create() returns the single constant, and each get() builds a new
 * Java9ClassTransformerFactory.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.transformation.java9;

import dagger.internal.Factory;

public enum Java9ClassTransformerFactory_Factory implements Factory<Java9ClassTransformerFactory> {
  INSTANCE;

  @Override
  public Java9ClassTransformerFactory get(){
    return new Java9ClassTransformerFactory();
  }

  public static Factory<Java9ClassTransformerFactory> create() {
        return INSTANCE;
  }
}
