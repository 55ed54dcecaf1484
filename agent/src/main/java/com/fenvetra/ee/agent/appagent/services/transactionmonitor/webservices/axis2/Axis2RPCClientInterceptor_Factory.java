/*
 * Builds Axis2RPCClientInterceptor instances for Dagger. get() asks three providers for an args
 * object, a backend resolver and a transaction correlator, and passes them to the constructor. It
 * then runs the members injector over the new object and returns it. Each get() call asks every
 * provider again, so whether instances are shared depends on how those providers are scoped.
 * create() only forwards its arguments to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.request.Axis2BackendResolver;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class Axis2RPCClientInterceptor_Factory implements Factory<Axis2RPCClientInterceptor> {
  private final MembersInjector<Axis2RPCClientInterceptor> axis2RPCClientInterceptorMembersInjector;

  private final Provider<AFTEPConstructorArgs> argsProvider;

  private final Provider<Axis2BackendResolver> axis2BackendResolverProvider;

  private final Provider<TxCorrelator> transactionCorrelatorProvider;

  public Axis2RPCClientInterceptor_Factory(
      MembersInjector<Axis2RPCClientInterceptor> axis2RPCClientInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<Axis2BackendResolver> axis2BackendResolverProvider,
      Provider<TxCorrelator> transactionCorrelatorProvider) {
    // These asserts only run when the JVM has assertions enabled. Without them a null provider is
    // stored here unchecked and fails only later, inside get(), with a NullPointerException.
    assert axis2RPCClientInterceptorMembersInjector != null;
    this.axis2RPCClientInterceptorMembersInjector = axis2RPCClientInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert axis2BackendResolverProvider != null;
    this.axis2BackendResolverProvider = axis2BackendResolverProvider;
    assert transactionCorrelatorProvider != null;
    this.transactionCorrelatorProvider = transactionCorrelatorProvider;
  }

  @Override
  public Axis2RPCClientInterceptor get() {
    // Constructor injection happens first because the members injector needs an existing instance
    // to fill in fields and methods. MembersInjectors.injectMembers returns that same instance.
    return MembersInjectors.injectMembers(
        axis2RPCClientInterceptorMembersInjector,
        new Axis2RPCClientInterceptor(
            argsProvider.get(), axis2BackendResolverProvider.get(), transactionCorrelatorProvider.get()));
  }

  public static Factory<Axis2RPCClientInterceptor> create(
      MembersInjector<Axis2RPCClientInterceptor> axis2RPCClientInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<Axis2BackendResolver> axis2BackendResolverProvider,
      Provider<TxCorrelator> transactionCorrelatorProvider) {
    return new Axis2RPCClientInterceptor_Factory(
        axis2RPCClientInterceptorMembersInjector,
        argsProvider,
        axis2BackendResolverProvider,
        transactionCorrelatorProvider);
  }
}
