/*
 * Stateless singleton Dagger factory; each get call creates a new VertxHttpReflectorUtils with its
 * no-argument constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http;

import dagger.internal.Factory;

public enum VertxHttpReflectorUtils_Factory implements Factory<VertxHttpReflectorUtils> {
  INSTANCE;

  @Override
  public VertxHttpReflectorUtils get() {  
    return new VertxHttpReflectorUtils();
  }

  public static Factory<VertxHttpReflectorUtils> create() {  
    return INSTANCE;
  }
}
