/*
 * Dagger factory whose single enum constant creates a new GrpcPayloadGenerator on every get()
 * call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry;

import dagger.internal.Factory;

public enum GrpcPayloadGenerator_Factory implements Factory<GrpcPayloadGenerator> {
  INSTANCE;
  @Override public GrpcPayloadGenerator get() {  
    return new GrpcPayloadGenerator();  }

  public static Factory<GrpcPayloadGenerator> create() {
    return INSTANCE;
  }
}
