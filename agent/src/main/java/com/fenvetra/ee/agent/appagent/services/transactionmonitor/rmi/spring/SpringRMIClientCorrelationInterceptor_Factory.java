/*
 * Builds SpringRMIClientCorrelationInterceptor instances for dependency injection. Each get() call
 * fetches a TxCorrelator from the provider, creates a new interceptor with it, and then runs the
 * members injector on that interceptor before returning it. The static create method constructs a
 * factory from the same two arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.spring;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class SpringRMIClientCorrelationInterceptor_Factory implements Factory<SpringRMIClientCorrelationInterceptor> {
  private final MembersInjector<SpringRMIClientCorrelationInterceptor>
      springRMIClientCorrelationInterceptorMembersInjector;

  private final Provider<TxCorrelator> txCorrelatorProvider;

  public SpringRMIClientCorrelationInterceptor_Factory(
      MembersInjector<SpringRMIClientCorrelationInterceptor>
          springRMIClientCorrelationInterceptorMembersInjector,
      Provider<TxCorrelator> txCorrelatorProvider) {
    // These asserts run only when assertions are enabled. Otherwise a null argument is stored
    // without any check.
    assert springRMIClientCorrelationInterceptorMembersInjector != null;
    this.springRMIClientCorrelationInterceptorMembersInjector =
        springRMIClientCorrelationInterceptorMembersInjector;
    assert txCorrelatorProvider != null;
    this.txCorrelatorProvider = txCorrelatorProvider;
  }

  @Override
  public SpringRMIClientCorrelationInterceptor get() {
    // Each call creates a new instance, and the members injector runs after the constructor.
    return MembersInjectors.injectMembers(
        springRMIClientCorrelationInterceptorMembersInjector,
        new SpringRMIClientCorrelationInterceptor(txCorrelatorProvider.get()));
  }

  public static Factory<SpringRMIClientCorrelationInterceptor> create(
      MembersInjector<SpringRMIClientCorrelationInterceptor>
          springRMIClientCorrelationInterceptorMembersInjector,
      Provider<TxCorrelator> txCorrelatorProvider) {
    return new SpringRMIClientCorrelationInterceptor_Factory(
        springRMIClientCorrelationInterceptorMembersInjector, txCorrelatorProvider);
  }
}
