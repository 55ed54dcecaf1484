/*
 * Dagger factory whose single enum instance returns a new ErrorProcessor.EventCounter on each get
 * call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import dagger.internal.Factory;

public enum ErrorProcessor_EventCounter_Factory implements Factory<ErrorProcessor.EventCounter> {
  INSTANCE;

  @Override
  public ErrorProcessor.EventCounter get() {
    return new ErrorProcessor.EventCounter();
  }

  public static Factory<ErrorProcessor.EventCounter> create() {
    return INSTANCE;
  }
}
