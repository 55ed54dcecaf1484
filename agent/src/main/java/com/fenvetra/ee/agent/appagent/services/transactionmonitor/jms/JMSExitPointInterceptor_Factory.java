/*
 * A Dagger Factory for JMSExitPointInterceptor. It stores a members injector and providers for the
 * two constructor dependencies, then builds an instance on each get call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class JMSExitPointInterceptor_Factory implements Factory<JMSExitPointInterceptor> {
  private final MembersInjector<JMSExitPointInterceptor> jMSExitPointInterceptorMembersInjector;
  private final Provider<AFTEPConstructorArgs> argsProvider;
  private final Provider<TxCorrelator> txCorrelatorProvider;

  public JMSExitPointInterceptor_Factory(
      MembersInjector<JMSExitPointInterceptor> jMSExitPointInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<TxCorrelator> txCorrelatorProvider) {
    // These null checks run only when assertions are enabled; otherwise a null input would surface
    // later, inside get.
    assert jMSExitPointInterceptorMembersInjector != null;
    this.jMSExitPointInterceptorMembersInjector = jMSExitPointInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert txCorrelatorProvider != null;
    this.txCorrelatorProvider = txCorrelatorProvider;
  }

  @Override
  public JMSExitPointInterceptor get() {
    // Asks each provider for a value on every call, passes both values to the constructor, and
    // then applies member injection.
    return MembersInjectors.injectMembers(
        jMSExitPointInterceptorMembersInjector,
        new JMSExitPointInterceptor(argsProvider.get(), txCorrelatorProvider.get()));
  }

  /**
   * Static entry point taking the same three inputs as the constructor.
   */
  public static Factory<JMSExitPointInterceptor> create(
      MembersInjector<JMSExitPointInterceptor> jMSExitPointInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<TxCorrelator> txCorrelatorProvider) {
    return new JMSExitPointInterceptor_Factory(
        jMSExitPointInterceptorMembersInjector, argsProvider, txCorrelatorProvider);
  }
}
