/*
 * Enum singleton factory whose get() caches nothing: each call builds a new properties object and
 * reads the system property again.
 */
package com.fenvetra.ee.agent.appagent.kernel.selfservice;

import dagger.internal.Factory;

public enum TibcoSelfServiceProperties_Factory implements Factory<TibcoSelfServiceProperties> {
  INSTANCE;

  @Override
  public TibcoSelfServiceProperties get() {
    return new TibcoSelfServiceProperties();
  }

  public static Factory<TibcoSelfServiceProperties> create() {
    return INSTANCE;
  }
}
