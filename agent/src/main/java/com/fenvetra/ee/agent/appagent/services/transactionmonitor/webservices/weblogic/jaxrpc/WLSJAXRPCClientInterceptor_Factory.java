/*
 * Creates WLSJAXRPCClientInterceptor objects for dependency injection. It holds a members injector
 * plus providers for the common constructor arguments and for the backend resolver. get() pulls
 * one value from each provider, passes them to the constructor and then runs members injection on
 * the new object. Because that constructor calls setTransactionMonitor on the resolver, each get()
 * also rewires whatever resolver the provider hands back.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic.jaxrpc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class WLSJAXRPCClientInterceptor_Factory implements Factory<WLSJAXRPCClientInterceptor> {
  private final MembersInjector<WLSJAXRPCClientInterceptor> wLSJAXRPCClientInterceptorMembersInjector;
  private final Provider<AFTEPConstructorArgs> argsProvider;
  private final Provider<WLSJAXRPCBackendResolver> wlsjaxrpcBackendResolverProvider;
  
  public WLSJAXRPCClientInterceptor_Factory(
      MembersInjector<WLSJAXRPCClientInterceptor> wLSJAXRPCClientInterceptorMembersInjector, 
      Provider<AFTEPConstructorArgs> argsProvider, 
      Provider<WLSJAXRPCBackendResolver> wlsjaxrpcBackendResolverProvider){  
    // These asserts check only when assertions are enabled; otherwise null arguments are stored as
    // given.
    assert wLSJAXRPCClientInterceptorMembersInjector != null;
    this.wLSJAXRPCClientInterceptorMembersInjector = wLSJAXRPCClientInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert wlsjaxrpcBackendResolverProvider != null;
    this.wlsjaxrpcBackendResolverProvider = wlsjaxrpcBackendResolverProvider;
  }

  @Override
  public WLSJAXRPCClientInterceptor get() {
    // The providers are asked on every call, args first and then the resolver; whether they return
    // shared or new objects is up to them.
    return MembersInjectors.injectMembers(
        wLSJAXRPCClientInterceptorMembersInjector, 
        new WLSJAXRPCClientInterceptor(
            argsProvider.get(), 
            wlsjaxrpcBackendResolverProvider.get()));
  }

  /**
   * Static shortcut that only forwards to the constructor.
   */
  public static Factory<WLSJAXRPCClientInterceptor> create(
      MembersInjector<WLSJAXRPCClientInterceptor> wLSJAXRPCClientInterceptorMembersInjector, 
      Provider<AFTEPConstructorArgs> argsProvider, 
      Provider<WLSJAXRPCBackendResolver> wlsjaxrpcBackendResolverProvider) {
    return new WLSJAXRPCClientInterceptor_Factory(
        wLSJAXRPCClientInterceptorMembersInjector, 
        argsProvider, 
        wlsjaxrpcBackendResolverProvider);
  }
}
