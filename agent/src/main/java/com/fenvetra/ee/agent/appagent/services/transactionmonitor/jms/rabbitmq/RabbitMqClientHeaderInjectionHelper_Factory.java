/*
 * Supplies RabbitMqClientHeaderInjectionHelper to the Dagger graph, where each get() builds a new
 * helper and create() returns the single enum constant.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import dagger.internal.Factory;

public enum RabbitMqClientHeaderInjectionHelper_Factory implements Factory<RabbitMqClientHeaderInjectionHelper> {
  INSTANCE;

  @Override public RabbitMqClientHeaderInjectionHelper get() {
    return new RabbitMqClientHeaderInjectionHelper();
  }

  public static Factory<RabbitMqClientHeaderInjectionHelper> create() {
    return INSTANCE;
  }
}
