/*
 * Supplies FederationMetadataRegistry instances through a single enum constant; get builds a new
 * registry on each call, and create returns that constant.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.federation;

import dagger.internal.Factory;

public enum FederationMetadataRegistry_Factory implements Factory<FederationMetadataRegistry> {
  INSTANCE;
  
  @Override
  public FederationMetadataRegistry get() {    
    return new FederationMetadataRegistry();
  }

  public static Factory<FederationMetadataRegistry> create() {    
    return INSTANCE;
  }
}
