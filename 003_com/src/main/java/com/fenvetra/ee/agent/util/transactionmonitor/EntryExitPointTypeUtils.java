package com.fenvetra.ee.agent.util.transactionmonitor;

import com.fenvetra.ee.agent.appagent.kernel.AgentDelegateFactory;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

public class EntryExitPointTypeUtils {
  private EntryExitPointTypeUtils() {
  }

  /**
   * A null type is not a database type.
   */
  public static boolean isDatabaseType(TransactionExitPointType exitPointType) {
    return (TransactionExitPointType.JDBC == exitPointType) ||
        (TransactionExitPointType.ADODOTNET == exitPointType) ||
        (TransactionExitPointType.DB == exitPointType);
  }

  /**
   * Depends on the agent delegate, so it must only be called after the delegate factory has been
   * set up.
   */
  public static TransactionExitPointType getDatabaseExitTypeName() {
    return AgentDelegateFactory.getAgentDelegate().getDatabaseExitTypeName();
  }
}
