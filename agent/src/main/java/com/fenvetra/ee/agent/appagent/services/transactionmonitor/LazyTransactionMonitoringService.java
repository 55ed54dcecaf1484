/*
 * Wraps either a Dagger Lazy or an already built service, and once it has a service it hands out
 * that same instance on every get().
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import dagger.Lazy;

public class LazyTransactionMonitoringService implements Lazy<TransactionMonitoringService> {

  private Lazy<TransactionMonitoringService> transactionMonitoringServiceLazy;
  private TransactionMonitoringService transactionMonitoringService;
  public LazyTransactionMonitoringService(Lazy<TransactionMonitoringService> transactionMonitoringServiceLazy) {
    this.transactionMonitoringServiceLazy = transactionMonitoringServiceLazy;
  }

  public LazyTransactionMonitoringService(TransactionMonitoringService transactionMonitoringService) {
    this.transactionMonitoringService = transactionMonitoringService;
  }


  @Override
  public TransactionMonitoringService get() {
    // When built with a ready instance this test is false from the start, so the Lazy field, which
    // that constructor leaves null, is never used.
    if (transactionMonitoringService == null) {
      transactionMonitoringService = transactionMonitoringServiceLazy.get();
    }
    return transactionMonitoringService;
  }
}
