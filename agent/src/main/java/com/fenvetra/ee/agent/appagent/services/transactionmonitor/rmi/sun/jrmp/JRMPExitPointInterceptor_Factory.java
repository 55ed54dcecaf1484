/*
 * Dagger factory for JRMPExitPointInterceptor that pulls the RMI configuration and the backend
 * resolver from providers, passes them to the constructor and then applies the members injector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.sun.jrmp;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class JRMPExitPointInterceptor_Factory implements Factory<JRMPExitPointInterceptor> {
  private final MembersInjector<JRMPExitPointInterceptor> jRMPExitPointInterceptorMembersInjector;
  private final Provider<RMIConfiguration> configurationProvider;
  private final Provider<JRMPBackendResolver> jrmpBackendResolverProvider;
  
  public JRMPExitPointInterceptor_Factory(MembersInjector<JRMPExitPointInterceptor> jRMPExitPointInterceptorMembersInjector, Provider<RMIConfiguration> configurationProvider, Provider<JRMPBackendResolver> jrmpBackendResolverProvider){  
    // These null checks run only when JVM assertions are enabled.
    assert jRMPExitPointInterceptorMembersInjector != null;
    this.jRMPExitPointInterceptorMembersInjector = jRMPExitPointInterceptorMembersInjector;
    assert configurationProvider != null;
    this.configurationProvider = configurationProvider;
    assert jrmpBackendResolverProvider != null;
    this.jrmpBackendResolverProvider = jrmpBackendResolverProvider;
  }

  @Override
  public JRMPExitPointInterceptor get() {  
    // Both providers are queried on each get(), and each call creates a new interceptor; whether
    // the dependencies are shared depends on what the providers return.
    return MembersInjectors.injectMembers(jRMPExitPointInterceptorMembersInjector, new JRMPExitPointInterceptor(configurationProvider.get(), jrmpBackendResolverProvider.get()));
  }
  
  public static Factory<JRMPExitPointInterceptor> create(MembersInjector<JRMPExitPointInterceptor> jRMPExitPointInterceptorMembersInjector, Provider<RMIConfiguration> configurationProvider, Provider<JRMPBackendResolver> jrmpBackendResolverProvider) {  
    return new JRMPExitPointInterceptor_Factory(jRMPExitPointInterceptorMembersInjector, configurationProvider, jrmpBackendResolverProvider);
  }
}
