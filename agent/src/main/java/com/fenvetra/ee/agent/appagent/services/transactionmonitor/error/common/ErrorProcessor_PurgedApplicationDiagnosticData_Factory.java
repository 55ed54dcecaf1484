/*
 * Dagger factory whose single enum instance returns a new
 * ErrorProcessor.PurgedApplicationDiagnosticData on every get call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import dagger.internal.Factory;

public enum ErrorProcessor_PurgedApplicationDiagnosticData_Factory
    implements Factory<ErrorProcessor.PurgedApplicationDiagnosticData> {
  INSTANCE;

  @Override
  public ErrorProcessor.PurgedApplicationDiagnosticData get() {
    return new ErrorProcessor.PurgedApplicationDiagnosticData();
  }

  public static Factory<ErrorProcessor.PurgedApplicationDiagnosticData> create() {
    return INSTANCE;
  }
}
