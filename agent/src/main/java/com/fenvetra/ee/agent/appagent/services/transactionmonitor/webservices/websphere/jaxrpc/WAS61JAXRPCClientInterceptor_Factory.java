/*
 * Builds WAS61JAXRPCClientInterceptor instances for Dagger. get() pulls constructor args and a
 * backend resolver from their providers, constructs the interceptor, then runs the members
 * injector on it. The static create method wires the three dependencies into a new factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.websphere.jaxrpc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final  class WAS61JAXRPCClientInterceptor_Factory implements Factory<WAS61JAXRPCClientInterceptor> {
  private final MembersInjector<WAS61JAXRPCClientInterceptor> wAS61JAXRPCClientInterceptorMembersInjector;
  private final Provider<AFTEPConstructorArgs> argsProvider;
  private final Provider<WASJAXRPCBackendResolver> wasjaxrpcBackendResolverProvider;

  public WAS61JAXRPCClientInterceptor_Factory(MembersInjector<WAS61JAXRPCClientInterceptor> wAS61JAXRPCClientInterceptorMembersInjector, Provider<AFTEPConstructorArgs> argsProvider, Provider<WASJAXRPCBackendResolver> wasjaxrpcBackendResolverProvider) {  
    // These asserts run only when Java assertions are enabled; otherwise a null argument is stored
    // and fails later, in get().
    assert wAS61JAXRPCClientInterceptorMembersInjector != null;
    this.wAS61JAXRPCClientInterceptorMembersInjector = wAS61JAXRPCClientInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert wasjaxrpcBackendResolverProvider != null;
    this.wasjaxrpcBackendResolverProvider = wasjaxrpcBackendResolverProvider;
  }

  @Override
  public WAS61JAXRPCClientInterceptor get() {    
    // Both providers are asked again on every get() call, so whether the resolver is shared
    // depends on its provider, not on this factory. Member injection runs after construction.
    return MembersInjectors.injectMembers(wAS61JAXRPCClientInterceptorMembersInjector, new WAS61JAXRPCClientInterceptor(argsProvider.get(), wasjaxrpcBackendResolverProvider.get()));
  }

  public static Factory<WAS61JAXRPCClientInterceptor> create(MembersInjector<WAS61JAXRPCClientInterceptor> wAS61JAXRPCClientInterceptorMembersInjector, Provider<AFTEPConstructorArgs> argsProvider, Provider<WASJAXRPCBackendResolver> wasjaxrpcBackendResolverProvider) {  
    return new WAS61JAXRPCClientInterceptor_Factory(wAS61JAXRPCClientInterceptorMembersInjector, argsProvider, wasjaxrpcBackendResolverProvider);
  }
}
