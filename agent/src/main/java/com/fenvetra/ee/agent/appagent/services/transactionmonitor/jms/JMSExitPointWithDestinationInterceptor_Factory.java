/*
 * A Dagger Factory for JMSExitPointWithDestinationInterceptor. It holds a members injector and
 * providers for the constructor's args and correlator, and each get call builds a new interceptor
 * from fresh provider values.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class JMSExitPointWithDestinationInterceptor_Factory
    implements Factory<JMSExitPointWithDestinationInterceptor> {
  private final MembersInjector<JMSExitPointWithDestinationInterceptor>
      jMSExitPointWithDestinationInterceptorMembersInjector;
  private final Provider<AFTEPConstructorArgs> argsProvider;
  private final Provider<TxCorrelator> txCorrelatorProvider;

  public JMSExitPointWithDestinationInterceptor_Factory(
      MembersInjector<JMSExitPointWithDestinationInterceptor>
          jMSExitPointWithDestinationInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<TxCorrelator> txCorrelatorProvider) {
    // Null checks that take effect only when assertions are enabled.
    assert jMSExitPointWithDestinationInterceptorMembersInjector != null;
    this.jMSExitPointWithDestinationInterceptorMembersInjector =
        jMSExitPointWithDestinationInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert txCorrelatorProvider != null;
    this.txCorrelatorProvider = txCorrelatorProvider;
  }

  @Override
  public JMSExitPointWithDestinationInterceptor get() {
    // Gets one value from each provider, calls the injecting constructor, and then runs member
    // injection on the result before returning it.
    return MembersInjectors.injectMembers(
        jMSExitPointWithDestinationInterceptorMembersInjector,
        new JMSExitPointWithDestinationInterceptor(argsProvider.get(), txCorrelatorProvider.get()));
  }

  /**
   * Static entry point that builds a factory from the injector and the two providers.
   */
  public static Factory<JMSExitPointWithDestinationInterceptor> create(
      MembersInjector<JMSExitPointWithDestinationInterceptor>
          jMSExitPointWithDestinationInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<TxCorrelator> txCorrelatorProvider) {
    return new JMSExitPointWithDestinationInterceptor_Factory(
        jMSExitPointWithDestinationInterceptorMembersInjector, argsProvider, txCorrelatorProvider);
  }
}
