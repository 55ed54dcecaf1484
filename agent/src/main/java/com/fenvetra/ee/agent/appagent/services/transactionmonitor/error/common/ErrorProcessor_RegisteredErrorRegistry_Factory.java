/*
 * Dagger factory whose single enum instance creates a new ErrorProcessor.RegisteredErrorRegistry
 * on every get call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import dagger.internal.Factory;

public enum ErrorProcessor_RegisteredErrorRegistry_Factory
    implements Factory<ErrorProcessor.RegisteredErrorRegistry> {
  INSTANCE;

  @Override
  public ErrorProcessor.RegisteredErrorRegistry get() {
    return new ErrorProcessor.RegisteredErrorRegistry();
  }

  public static Factory<ErrorProcessor.RegisteredErrorRegistry> create() {
    return INSTANCE;
  }
}
