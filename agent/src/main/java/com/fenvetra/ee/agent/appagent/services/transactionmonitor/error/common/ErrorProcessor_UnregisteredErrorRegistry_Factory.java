/*
 * Dagger factory whose single enum instance creates a new ErrorProcessor.UnregisteredErrorRegistry
 * on every get call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import dagger.internal.Factory;

public enum ErrorProcessor_UnregisteredErrorRegistry_Factory
    implements Factory<ErrorProcessor.UnregisteredErrorRegistry> {
  INSTANCE;

  @Override
  public ErrorProcessor.UnregisteredErrorRegistry get() {
    return new ErrorProcessor.UnregisteredErrorRegistry();
  }

  public static Factory<ErrorProcessor.UnregisteredErrorRegistry> create() {
    return INSTANCE;
  }
}
