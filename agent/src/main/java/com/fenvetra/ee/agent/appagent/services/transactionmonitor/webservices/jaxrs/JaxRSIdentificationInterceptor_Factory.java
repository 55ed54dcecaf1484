/*
 * Creates JaxRSIdentificationInterceptor objects for Dagger. The constructor stores one members
 * injector and three providers. Each get() call asks every provider for a value, builds the
 * interceptor with those three values, then runs the members injector on it before returning it.
 * The static create method is only a shorthand for the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class JaxRSIdentificationInterceptor_Factory implements Factory<JaxRSIdentificationInterceptor> {
  private final MembersInjector<JaxRSIdentificationInterceptor> jaxRSIdentificationInterceptorMembersInjector;

  private final Provider<TransactionMonitoringService> tmsProvider;

  private final Provider<JaxRsTransactionAcceptor> acceptorProvider;

  private final Provider<GlassfishJerseyInterceptor> glassfishJerseyInterceptorProvider;

  public JaxRSIdentificationInterceptor_Factory(
      MembersInjector<JaxRSIdentificationInterceptor> jaxRSIdentificationInterceptorMembersInjector,
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<JaxRsTransactionAcceptor> acceptorProvider,
      Provider<GlassfishJerseyInterceptor> glassfishJerseyInterceptorProvider) {
    // These asserts run only when the JVM has assertions enabled. Without them a null provider is
    // stored unchecked, and a null tms, acceptor or Glassfish provider then fails with a
    // NullPointerException inside get().
    assert jaxRSIdentificationInterceptorMembersInjector != null;
    this.jaxRSIdentificationInterceptorMembersInjector = jaxRSIdentificationInterceptorMembersInjector;
    assert tmsProvider != null;
    this.tmsProvider = tmsProvider;
    assert acceptorProvider != null;
    this.acceptorProvider = acceptorProvider;
    assert glassfishJerseyInterceptorProvider != null;
    this.glassfishJerseyInterceptorProvider = glassfishJerseyInterceptorProvider;
  }

  @Override
  public JaxRSIdentificationInterceptor get() {
    // Java evaluates constructor arguments left to right, so the providers are asked in the order
    // tms, acceptor, Glassfish. Member injection happens only after the constructor has run.
    return MembersInjectors.injectMembers(
        jaxRSIdentificationInterceptorMembersInjector,
        new JaxRSIdentificationInterceptor(
            tmsProvider.get(), acceptorProvider.get(), glassfishJerseyInterceptorProvider.get()));
  }

  public static Factory<JaxRSIdentificationInterceptor> create(
      MembersInjector<JaxRSIdentificationInterceptor> jaxRSIdentificationInterceptorMembersInjector,
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<JaxRsTransactionAcceptor> acceptorProvider,
      Provider<GlassfishJerseyInterceptor> glassfishJerseyInterceptorProvider) {
    return new JaxRSIdentificationInterceptor_Factory(
        jaxRSIdentificationInterceptorMembersInjector,
        tmsProvider,
        acceptorProvider,
        glassfishJerseyInterceptorProvider);
  }
}
