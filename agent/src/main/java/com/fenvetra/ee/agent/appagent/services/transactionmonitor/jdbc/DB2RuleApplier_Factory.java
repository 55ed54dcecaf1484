/*
 * Dagger factory held as a single enum constant, since DB2RuleApplier needs no dependencies; each
 * get() builds a new instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import dagger.internal.Factory;

public enum DB2RuleApplier_Factory implements Factory<DB2RuleApplier> {
  INSTANCE;

  @Override
  public DB2RuleApplier get() {
    return new DB2RuleApplier();
  }

  public static Factory<DB2RuleApplier> create() {
    return INSTANCE;
  }
}
