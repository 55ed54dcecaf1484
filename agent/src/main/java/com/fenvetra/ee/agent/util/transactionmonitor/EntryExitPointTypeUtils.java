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

  /**
   * Message-queue entry points (JMS listeners and the queue consumers that report as JMS) continue
   * a transaction from a message rather than a request. A null type is not a queue.
   */
  public static boolean isEntryMQ(String entryPointType) {
    return "JMS".equals(entryPointType) || "DOTNET_JMS".equals(entryPointType);
  }

  /**
   * Message-queue exit calls: JMS, MQ, MSMQ, RabbitMQ and .NET messaging. A null type is not a
   * queue.
   */
  public static boolean isExitMQ(TransactionExitPointType exitPointType) {
    return (TransactionExitPointType.JMS == exitPointType) ||
        (TransactionExitPointType.MQ == exitPointType) ||
        (TransactionExitPointType.MSMQ == exitPointType) ||
        (TransactionExitPointType.RABBITMQ == exitPointType) ||
        (TransactionExitPointType.DOTNETMessaging == exitPointType);
  }

  /**
   * Custom asynchronous messaging exits (for example Kafka, reported as CUSTOM_ASYNC).
   */
  public static boolean isAsyncMessaging(TransactionExitPointType exitPointType) {
    return TransactionExitPointType.CUSTOM_ASYNC == exitPointType;
  }
}
