/*
 * Dagger-style provider that builds GlassfishJerseyInterceptor instances. It holds one Provider
 * per constructor argument plus a MembersInjector. get() pulls a fresh value from each provider,
 * calls the constructor, then runs member injection on the new object. The static create method
 * returns a factory built from those same inputs.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class GlassfishJerseyInterceptor_Factory implements Factory<GlassfishJerseyInterceptor> {
  private final MembersInjector<GlassfishJerseyInterceptor>
      glassfishJerseyInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<JaxRsTransactionAcceptor> jaxRsTransactionAcceptorProvider;

  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  public GlassfishJerseyInterceptor_Factory(
      MembersInjector<GlassfishJerseyInterceptor> glassfishJerseyInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<JaxRsTransactionAcceptor> jaxRsTransactionAcceptorProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider) {
    // These null checks run only when Java assertions are enabled; otherwise null inputs are
    // stored as given and only fail once get() dereferences them.
    assert glassfishJerseyInterceptorMembersInjector != null;
    this.glassfishJerseyInterceptorMembersInjector = glassfishJerseyInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert jaxRsTransactionAcceptorProvider != null;
    this.jaxRsTransactionAcceptorProvider = jaxRsTransactionAcceptorProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
  }

  @Override
  public GlassfishJerseyInterceptor get() {
    // Each call builds a new instance from freshly provided arguments; this factory keeps no
    // cached instance.
    return MembersInjectors.injectMembers(
        glassfishJerseyInterceptorMembersInjector,
        new GlassfishJerseyInterceptor(
            argsProvider.get(),
            jaxRsTransactionAcceptorProvider.get(),
            threadLocalManagerProvider.get()));
  }

  /**
   * Returns a new factory wrapping the given inputs, with the same assertion checks as the
   * constructor.
   */
  public static Factory<GlassfishJerseyInterceptor> create(
      MembersInjector<GlassfishJerseyInterceptor> glassfishJerseyInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<JaxRsTransactionAcceptor> jaxRsTransactionAcceptorProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider) {
    return new GlassfishJerseyInterceptor_Factory(
        glassfishJerseyInterceptorMembersInjector, argsProvider, jaxRsTransactionAcceptorProvider, threadLocalManagerProvider);
  }
}
