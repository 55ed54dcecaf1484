/*
 * Builds a FederationMetadataRegistrationDelegate on demand from a provider of the registry; each
 * get call creates a new delegate and asks the provider for the registry at that moment.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.federation;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class FederationMetadataRegistrationDelegate_Factory implements Factory<FederationMetadataRegistrationDelegate>{
  private final Provider<FederationMetadataRegistry> metadataRegistryProvider;
  
  public FederationMetadataRegistrationDelegate_Factory(Provider<FederationMetadataRegistry> metadataRegistryProvider) {  
    // This check only runs when the JVM has assertions enabled; otherwise a null provider fails
    // later, in get.
    assert metadataRegistryProvider != null;
    this.metadataRegistryProvider = metadataRegistryProvider;
  }
  
  @Override
  public FederationMetadataRegistrationDelegate get() {    
    return new FederationMetadataRegistrationDelegate(metadataRegistryProvider.get());
  }

  public static Factory<FederationMetadataRegistrationDelegate> create(Provider<FederationMetadataRegistry> metadataRegistryProvider) {    
    return new FederationMetadataRegistrationDelegate_Factory(metadataRegistryProvider);
  }

}
