/*
 * Dagger factory for SOAPIncomingInterceptor. Each get() takes fresh values from the two
 * providers, calls the injected constructor, then runs the members injector on the new instance.
 * The constructor asserts that no dependency is null, which only takes effect when assertions are
 * enabled, and create is a static shorthand for the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.soap;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class SOAPIncomingInterceptor_Factory implements Factory<SOAPIncomingInterceptor> {
  private final MembersInjector<SOAPIncomingInterceptor> sOAPIncomingInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<TraceContextConfiguration> traceContextConfigurationProvider;

  public SOAPIncomingInterceptor_Factory(
      MembersInjector<SOAPIncomingInterceptor> sOAPIncomingInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<TraceContextConfiguration> traceContextConfigurationProvider) {
    assert sOAPIncomingInterceptorMembersInjector != null;
    this.sOAPIncomingInterceptorMembersInjector = sOAPIncomingInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert traceContextConfigurationProvider != null;
    this.traceContextConfigurationProvider = traceContextConfigurationProvider;
  }

  /**
   * A new interceptor is built on every call; the providers are called in constructor-argument
   * order, args first, then the trace context configuration.
   */
  @Override
  public SOAPIncomingInterceptor get() {
    return MembersInjectors.injectMembers(
        sOAPIncomingInterceptorMembersInjector,
        new SOAPIncomingInterceptor(
            argsProvider.get(), traceContextConfigurationProvider.get()));
  }

  public static Factory<SOAPIncomingInterceptor> create(
      MembersInjector<SOAPIncomingInterceptor> sOAPIncomingInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<TraceContextConfiguration> traceContextConfigurationProvider) {
    return new SOAPIncomingInterceptor_Factory(
        sOAPIncomingInterceptorMembersInjector, argsProvider, traceContextConfigurationProvider);
  }
}
