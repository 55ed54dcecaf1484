/*
 * Builds a new JaxRsTransactionAcceptor on each get() by drawing the monitoring service, naming
 * scheme and matcher from their providers, calling the injected constructor, and then running the
 * members injector over the new object before returning it; create is the static way to obtain
 * such a factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.request.JaxRsNamingScheme;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class JaxRsTransactionAcceptor_Factory implements Factory<JaxRsTransactionAcceptor> {
  private final MembersInjector<JaxRsTransactionAcceptor> jaxRsTransactionAcceptorMembersInjector;

  private final Provider<TransactionMonitoringService> tmsProvider;

  private final Provider<JaxRsNamingScheme> namingSchemeProvider;

  private final Provider<JaxRsMatcher> matcherProvider;

  public JaxRsTransactionAcceptor_Factory(
      MembersInjector<JaxRsTransactionAcceptor> jaxRsTransactionAcceptorMembersInjector,
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<JaxRsNamingScheme> namingSchemeProvider,
      Provider<JaxRsMatcher> matcherProvider) {
    // These null checks run only when Java assertions are enabled; otherwise a null provider
    // surfaces later, when get() dereferences it.
    assert jaxRsTransactionAcceptorMembersInjector != null;
    this.jaxRsTransactionAcceptorMembersInjector = jaxRsTransactionAcceptorMembersInjector;
    assert tmsProvider != null;
    this.tmsProvider = tmsProvider;
    assert namingSchemeProvider != null;
    this.namingSchemeProvider = namingSchemeProvider;
    assert matcherProvider != null;
    this.matcherProvider = matcherProvider;
  }

  @Override
  public JaxRsTransactionAcceptor get() {
    // Nothing is cached here, so each call constructs a fresh acceptor and calls all three
    // providers again.
    return MembersInjectors.injectMembers(
        jaxRsTransactionAcceptorMembersInjector,
        new JaxRsTransactionAcceptor(
            tmsProvider.get(), namingSchemeProvider.get(), matcherProvider.get()));
  }

  /**
   * Same as the constructor, with the arguments passed through in the same order.
   */
  public static Factory<JaxRsTransactionAcceptor> create(
      MembersInjector<JaxRsTransactionAcceptor> jaxRsTransactionAcceptorMembersInjector,
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<JaxRsNamingScheme> namingSchemeProvider,
      Provider<JaxRsMatcher> matcherProvider) {
    return new JaxRsTransactionAcceptor_Factory(
        jaxRsTransactionAcceptorMembersInjector, tmsProvider, namingSchemeProvider, matcherProvider);
  }
}
