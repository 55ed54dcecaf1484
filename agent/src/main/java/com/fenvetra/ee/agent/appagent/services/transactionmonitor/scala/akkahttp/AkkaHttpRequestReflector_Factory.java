/*
 * Enum-singleton factory for dependency injection; each get() builds a new
 * AkkaHttpRequestReflector instead of returning the shared getInstance object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import dagger.internal.Factory;

public enum AkkaHttpRequestReflector_Factory implements Factory<AkkaHttpRequestReflector> {
  INSTANCE;

  @Override
  public AkkaHttpRequestReflector get() {
    return new AkkaHttpRequestReflector();
  }

  public static Factory<AkkaHttpRequestReflector> create() {
    return INSTANCE;
  }
}
