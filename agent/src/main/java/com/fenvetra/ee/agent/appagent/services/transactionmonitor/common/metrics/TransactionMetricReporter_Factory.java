/*
 * Dagger factory held as a single enum constant. Each get() constructs a new
 * TransactionMetricReporter with no dependencies, and create() returns that constant.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import dagger.internal.Factory;

public enum TransactionMetricReporter_Factory implements Factory<TransactionMetricReporter> {
  INSTANCE;

  @Override public TransactionMetricReporter get() {
    return new TransactionMetricReporter();
  }

  public static Factory<TransactionMetricReporter> create() {
    return INSTANCE;
  }
}
