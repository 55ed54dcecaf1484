/*
 * Dagger factory held as a single enum constant: create() returns that constant, and each get()
 * builds a new NewTransactionIdManager.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import dagger.internal.Factory;

public enum NewTransactionIdManager_Factory implements Factory<NewTransactionIdManager> {
  INSTANCE;

  @Override public NewTransactionIdManager get() {
    return new NewTransactionIdManager();
  }

  public static Factory<NewTransactionIdManager> create() {
    return INSTANCE;
  }
}
