/*
 * Stateless enum singleton factory that returns a new RibbonReflector on every get() call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.ribbon;

import dagger.internal.Factory;

public enum RibbonReflector_Factory implements Factory<RibbonReflector> {
  INSTANCE;

  @Override
    public RibbonReflector get() {
    return new RibbonReflector();
  }

  public static Factory<RibbonReflector> create() {
    return INSTANCE;
  }
}
