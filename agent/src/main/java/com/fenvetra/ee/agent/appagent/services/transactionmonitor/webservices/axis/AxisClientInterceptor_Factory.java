/*
 * Creates AxisClientInterceptor instances for dependency injection. get() takes fresh values from
 * the argument provider and the resolver provider and passes them to the constructor. It then
 * applies the members injector to the new object before returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AxisClientInterceptor_Factory implements Factory<AxisClientInterceptor> {
  private final MembersInjector<AxisClientInterceptor> axisClientInterceptorMembersInjector;

  private final Provider<AFTEPConstructorArgs> argsProvider;

  private final Provider<AxisBackendResolver> axisBackendResolverProvider;

  public AxisClientInterceptor_Factory(MembersInjector<AxisClientInterceptor> axisClientInterceptorMembersInjector, Provider<AFTEPConstructorArgs> argsProvider, Provider<AxisBackendResolver> axisBackendResolverProvider) {
    // These asserts are only checked when assertions are enabled on the JVM.
    assert axisClientInterceptorMembersInjector != null;
    this.axisClientInterceptorMembersInjector = axisClientInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert axisBackendResolverProvider != null;
    this.axisBackendResolverProvider = axisBackendResolverProvider;
  }

  @Override
  public AxisClientInterceptor get() {
    // The provider order matches the constructor's parameters: the AFTEPConstructorArgs first,
    // then the AxisBackendResolver, which the constructor links to the transaction monitor.
    return MembersInjectors.injectMembers(axisClientInterceptorMembersInjector, new AxisClientInterceptor(argsProvider.get(), axisBackendResolverProvider.get()));
  }

  public static Factory<AxisClientInterceptor> create(MembersInjector<AxisClientInterceptor> axisClientInterceptorMembersInjector, Provider<AFTEPConstructorArgs> argsProvider, Provider<AxisBackendResolver> axisBackendResolverProvider) {
    // Forwards all three collaborators unchanged to the constructor.
    return new AxisClientInterceptor_Factory(axisClientInterceptorMembersInjector, argsProvider, axisBackendResolverProvider);
  }
}
