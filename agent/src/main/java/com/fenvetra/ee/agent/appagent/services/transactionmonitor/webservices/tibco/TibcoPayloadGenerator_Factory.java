/*
 * Factory for TibcoPayloadGenerator whose single enum constant is returned by create; each get
 * builds a new generator.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.tibco;

import dagger.internal.Factory;

public enum TibcoPayloadGenerator_Factory implements Factory<TibcoPayloadGenerator> {
  INSTANCE;

  @Override
  public TibcoPayloadGenerator get() {
    return new TibcoPayloadGenerator();
  }

  public static Factory<TibcoPayloadGenerator> create() {
    return INSTANCE;
  }
}
