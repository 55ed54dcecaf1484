/*
 * Dagger factory for Tibco6SelfServiceAppNodeInterceptor. It keeps a members injector plus
 * providers for the agent and the self-service properties. On every get() it builds a new
 * interceptor from the current provider values and injects its members before handing it out. The
 * static create() method just forwards its three arguments to the constructor, so both paths yield
 * an equivalent factory.
 */
package com.fenvetra.ee.agent.appagent.kernel.selfservice;

import com.fenvetra.ee.agent.appagent.kernel.spi.IJavaAgent;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class Tibco6SelfServiceAppNodeInterceptor_Factory implements Factory<com.fenvetra.ee.agent.appagent.kernel.selfservice.Tibco6SelfServiceAppNodeInterceptor> {
  private final MembersInjector<com.fenvetra.ee.agent.appagent.kernel.selfservice.Tibco6SelfServiceAppNodeInterceptor> tibco6SelfServiceAppNodeInterceptorMembersInjector;
  private final Provider<IJavaAgent> javaAgentProvider;
  private final Provider<TibcoSelfServiceProperties> selfServicePropertiesProvider;

  public Tibco6SelfServiceAppNodeInterceptor_Factory(
      MembersInjector<Tibco6SelfServiceAppNodeInterceptor>
          tibco6SelfServiceAppNodeInterceptorMembersInjector,
      Provider<IJavaAgent> javaAgentProvider,
      Provider<TibcoSelfServiceProperties> selfServicePropertiesProvider) {
    // These null checks depend on the JVM running with assertions enabled. Without -ea, a null
    // provider is only noticed when get() calls it.
    assert tibco6SelfServiceAppNodeInterceptorMembersInjector != null;
    this.tibco6SelfServiceAppNodeInterceptorMembersInjector =
        tibco6SelfServiceAppNodeInterceptorMembersInjector;
    assert javaAgentProvider != null;
    this.javaAgentProvider = javaAgentProvider;
    assert selfServicePropertiesProvider != null;
    this.selfServicePropertiesProvider = selfServicePropertiesProvider;
  }

  @Override
  public Tibco6SelfServiceAppNodeInterceptor get() {
    // Each call yields a distinct interceptor, so whether one instance is shared depends on how
    // the caller scopes this factory.
    return MembersInjectors.injectMembers(
        tibco6SelfServiceAppNodeInterceptorMembersInjector,
        new Tibco6SelfServiceAppNodeInterceptor(
            javaAgentProvider.get(), selfServicePropertiesProvider.get()));
  }

  public static Factory<Tibco6SelfServiceAppNodeInterceptor> create(
      MembersInjector<Tibco6SelfServiceAppNodeInterceptor>
          tibco6SelfServiceAppNodeInterceptorMembersInjector,
      Provider<IJavaAgent> javaAgentProvider,
      Provider<TibcoSelfServiceProperties> selfServicePropertiesProvider) {
    return new Tibco6SelfServiceAppNodeInterceptor_Factory(
        tibco6SelfServiceAppNodeInterceptorMembersInjector,
        javaAgentProvider,
        selfServicePropertiesProvider);
  }
}
