/*
 * Builds a TibcoSoapEntryPointInterceptor. Each get call pulls one value from each of three
 * providers, passes them to the injecting constructor, then runs the members injector over the
 * result. The factory creates a new interceptor on every get; the null checks on its inputs apply
 * only when Java assertions are enabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.tibco;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class TibcoSoapEntryPointInterceptor_Factory implements Factory<TibcoSoapEntryPointInterceptor> {
  private final MembersInjector<TibcoSoapEntryPointInterceptor> tibcoSoapEntryPointInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<TibcoPayloadGenerator> tibcoPayloadGeneratorProvider;

  private final Provider<TraceContextConfiguration> traceContextConfigurationProvider;

  public TibcoSoapEntryPointInterceptor_Factory(
      MembersInjector<TibcoSoapEntryPointInterceptor> tibcoSoapEntryPointInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<TibcoPayloadGenerator> tibcoPayloadGeneratorProvider,
      Provider<TraceContextConfiguration> traceContextConfigurationProvider) {
    // Effective only with assertions enabled; without them, a null provider is stored and fails
    // when get calls it.
    assert tibcoSoapEntryPointInterceptorMembersInjector != null;
    this.tibcoSoapEntryPointInterceptorMembersInjector = tibcoSoapEntryPointInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert tibcoPayloadGeneratorProvider != null;
    this.tibcoPayloadGeneratorProvider = tibcoPayloadGeneratorProvider;
    assert traceContextConfigurationProvider != null;
    this.traceContextConfigurationProvider = traceContextConfigurationProvider;
  }

  @Override
  public TibcoSoapEntryPointInterceptor get() {
    // The providers are called in constructor-argument order (args, payload generator,
    // trace-context configuration), and member injection runs only after construction.
    return MembersInjectors.injectMembers(
        tibcoSoapEntryPointInterceptorMembersInjector,
        new TibcoSoapEntryPointInterceptor(
            argsProvider.get(),
            tibcoPayloadGeneratorProvider.get(),
            traceContextConfigurationProvider.get()));
  }

  public static Factory<TibcoSoapEntryPointInterceptor> create(
      MembersInjector<TibcoSoapEntryPointInterceptor> tibcoSoapEntryPointInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<TibcoPayloadGenerator> tibcoPayloadGeneratorProvider,
      Provider<TraceContextConfiguration> traceContextConfigurationProvider) {
    // Equivalent to the constructor, returned under the Factory interface.
    return new TibcoSoapEntryPointInterceptor_Factory(tibcoSoapEntryPointInterceptorMembersInjector, argsProvider, tibcoPayloadGeneratorProvider, traceContextConfigurationProvider);
  }
}
