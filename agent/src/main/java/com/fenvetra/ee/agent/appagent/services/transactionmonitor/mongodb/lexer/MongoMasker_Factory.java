/*
 * Enum-singleton Factory whose get() builds a new MongoMasker on each call; create() returns
 * INSTANCE.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.lexer;

import dagger.internal.Factory;

public enum MongoMasker_Factory implements Factory<MongoMasker> {
   INSTANCE;

  @Override public MongoMasker get() {
    return new MongoMasker();
  }

  public static Factory<MongoMasker> create() {
    return INSTANCE;
  }
}
