/*
 * Enum singleton factory: get() returns a new MongoDBConfiguration on each call, and create
 * returns INSTANCE.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import dagger.internal.Factory;

public enum MongoDBConfiguration_Factory implements Factory<MongoDBConfiguration> {
  INSTANCE;

  @Override
  public MongoDBConfiguration get() {
    return new MongoDBConfiguration();
  }

  public static Factory<MongoDBConfiguration> create() {
    return INSTANCE;
  }
}
