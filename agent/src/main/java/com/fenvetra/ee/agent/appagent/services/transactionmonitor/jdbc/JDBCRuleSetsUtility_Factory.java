/*
 * Dagger factory held as a single enum constant; create() returns it, and each get() builds a new
 * JDBCRuleSetsUtility.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import dagger.internal.Factory;

public enum JDBCRuleSetsUtility_Factory
  implements Factory<JDBCRuleSetsUtility>
{
  INSTANCE;

  @Override
  public JDBCRuleSetsUtility get()
  {
    return new JDBCRuleSetsUtility();
  }

  public static Factory<JDBCRuleSetsUtility> create()
  {
    return INSTANCE;
  }
}
