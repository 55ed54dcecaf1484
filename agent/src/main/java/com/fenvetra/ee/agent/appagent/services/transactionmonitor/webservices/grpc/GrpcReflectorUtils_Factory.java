/*
 * Dagger factory for GrpcReflectorUtils; one enum instance serves create, and each get builds a
 * new object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc;

import dagger.internal.Factory;

public enum GrpcReflectorUtils_Factory implements Factory<GrpcReflectorUtils> {
  INSTANCE;

  @Override
  public GrpcReflectorUtils get() {  
    return new GrpcReflectorUtils();
  }

  public static Factory<GrpcReflectorUtils> create() {
    return INSTANCE;
  }
}
