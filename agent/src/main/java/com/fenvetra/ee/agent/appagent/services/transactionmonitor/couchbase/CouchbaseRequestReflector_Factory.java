/*
 * Enum singleton factory: get returns a new CouchbaseRequestReflector on each call, and create
 * hands back the single INSTANCE.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase;

import dagger.internal.Factory;

public enum CouchbaseRequestReflector_Factory implements Factory<CouchbaseRequestReflector> {
  INSTANCE;

  @Override
  public CouchbaseRequestReflector get() {
    return new CouchbaseRequestReflector();
  }

  public static Factory<CouchbaseRequestReflector> create() {
    return INSTANCE;
  }
}
