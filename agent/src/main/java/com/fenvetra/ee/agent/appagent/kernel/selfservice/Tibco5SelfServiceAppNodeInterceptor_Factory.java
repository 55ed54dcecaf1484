/*
 * Builds Tibco5SelfServiceAppNodeInterceptor instances for Dagger. The constructor stores one
 * members injector and two providers. Each get() call then pulls a fresh agent and properties
 * value from the providers, passes them to the interceptor constructor, and runs member injection
 * on the new object before returning it. create() is a static shortcut to the constructor and
 * takes the same three arguments.
 */
package com.fenvetra.ee.agent.appagent.kernel.selfservice;

import com.fenvetra.ee.agent.appagent.kernel.spi.IJavaAgent;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class Tibco5SelfServiceAppNodeInterceptor_Factory implements Factory<com.fenvetra.ee.agent.appagent.kernel.selfservice.Tibco5SelfServiceAppNodeInterceptor> {
  private final MembersInjector<com.fenvetra.ee.agent.appagent.kernel.selfservice.Tibco5SelfServiceAppNodeInterceptor> tibco5SelfServiceAppNodeInterceptorMembersInjector;
  private final Provider<IJavaAgent> javaAgentProvider;
  private final Provider<TibcoSelfServiceProperties> selfServicePropertiesProvider;

  public Tibco5SelfServiceAppNodeInterceptor_Factory(
      MembersInjector<Tibco5SelfServiceAppNodeInterceptor>
          tibco5SelfServiceAppNodeInterceptorMembersInjector,
      Provider<IJavaAgent> javaAgentProvider,
      Provider<TibcoSelfServiceProperties> selfServicePropertiesProvider) {
    // These asserts only run with assertions enabled (-ea). Otherwise a null argument is stored
    // and fails only later, when get() dereferences it.
    assert tibco5SelfServiceAppNodeInterceptorMembersInjector != null;
    this.tibco5SelfServiceAppNodeInterceptorMembersInjector =
        tibco5SelfServiceAppNodeInterceptorMembersInjector;
    assert javaAgentProvider != null;
    this.javaAgentProvider = javaAgentProvider;
    assert selfServicePropertiesProvider != null;
    this.selfServicePropertiesProvider = selfServicePropertiesProvider;
  }

  @Override
  public Tibco5SelfServiceAppNodeInterceptor get() {
    // Construction comes first and member injection second, so injected fields are not yet set
    // while the interceptor constructor runs.
    return MembersInjectors.injectMembers(
        tibco5SelfServiceAppNodeInterceptorMembersInjector,
        new Tibco5SelfServiceAppNodeInterceptor(
            javaAgentProvider.get(), selfServicePropertiesProvider.get()));
  }

  public static Factory<Tibco5SelfServiceAppNodeInterceptor> create(
      MembersInjector<Tibco5SelfServiceAppNodeInterceptor>
          tibco5SelfServiceAppNodeInterceptorMembersInjector,
      Provider<IJavaAgent> javaAgentProvider,
      Provider<TibcoSelfServiceProperties> selfServicePropertiesProvider) {
    return new Tibco5SelfServiceAppNodeInterceptor_Factory(
        tibco5SelfServiceAppNodeInterceptorMembersInjector,
        javaAgentProvider,
        selfServicePropertiesProvider);
  }
}
