/*
 * Single enum-constant factory for OSBPayloadGenerator; create() returns INSTANCE, and each get()
 * builds a new generator.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb;

import dagger.internal.Factory;

public enum OSBPayloadGenerator_Factory implements Factory<OSBPayloadGenerator> {
  INSTANCE;

  @Override
  public OSBPayloadGenerator get() {
    return new OSBPayloadGenerator();
  }

  public static Factory<OSBPayloadGenerator> create() {
    return INSTANCE;
  }
}
