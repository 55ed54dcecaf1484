/*
 * Supplies ServiceEndpointDetector instances for the injection framework. Each get() builds a new
 * detector from the registry that the provider currently returns, and create() is a static
 * shortcut for the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * A factory for the {@link ServiceEndpointDetector} class.
*/
public final class ServiceEndpointDetector_Factory implements Factory<ServiceEndpointDetector> {
  private final Provider<ServiceEndpointRegistry> serviceEndpointRegistryProvider;

  public ServiceEndpointDetector_Factory(Provider<ServiceEndpointRegistry> serviceEndpointRegistryProvider) {
    // Only enforced when JVM assertions are enabled; otherwise a null provider fails later, at
    // get().
    assert serviceEndpointRegistryProvider != null;
    this.serviceEndpointRegistryProvider = serviceEndpointRegistryProvider;
  }

  @Override
  public ServiceEndpointDetector get() {
    // The registry is fetched from the provider on each call, not once at construction.
    return new ServiceEndpointDetector(serviceEndpointRegistryProvider.get());
  }

  public static Factory<ServiceEndpointDetector> create(Provider<ServiceEndpointRegistry> serviceEndpointRegistryProvider) {
    return new ServiceEndpointDetector_Factory(serviceEndpointRegistryProvider);
  }
}
