/*
 * Dagger factory for MicronautSendAsyncHttpExitStartInterceptor. The constructor stores a members
 * injector and two providers. Each get() asks both providers for a value, builds a new interceptor
 * from them and then runs the members injector on that instance before returning it. create() is a
 * static shorthand for the constructor and takes the same arguments in the same order.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class MicronautSendAsyncHttpExitStartInterceptor_Factory implements Factory<MicronautSendAsyncHttpExitStartInterceptor> {
  /**
   * Run on each freshly built interceptor to fill members that are injected outside the
   * constructor.
   */
  private final MembersInjector<MicronautSendAsyncHttpExitStartInterceptor> micronautSendAsyncHttpExitStartInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<MicronautHttpRequestReflector> requestReflectorProvider;

  public MicronautSendAsyncHttpExitStartInterceptor_Factory(
      MembersInjector<MicronautSendAsyncHttpExitStartInterceptor> micronautSendAsyncHttpExitStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<MicronautHttpRequestReflector> requestReflectorProvider) {
    // These asserts check only when assertions are enabled; without them a null provider is stored
    // and fails with a NullPointerException once get() calls it.
    assert micronautSendAsyncHttpExitStartInterceptorMembersInjector != null;
    this.micronautSendAsyncHttpExitStartInterceptorMembersInjector = micronautSendAsyncHttpExitStartInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert requestReflectorProvider != null;
    this.requestReflectorProvider = requestReflectorProvider;
  }

  @Override
  public MicronautSendAsyncHttpExitStartInterceptor get() {
    // Both providers are asked once per call, args before reflector, so two get() calls build two
    // distinct interceptors and only the providers decide whether the dependencies are shared.
    return MembersInjectors.injectMembers(
        micronautSendAsyncHttpExitStartInterceptorMembersInjector,
        new MicronautSendAsyncHttpExitStartInterceptor(
            argsProvider.get(),
            requestReflectorProvider.get()));
  }

  public static Factory<MicronautSendAsyncHttpExitStartInterceptor> create(
      MembersInjector<MicronautSendAsyncHttpExitStartInterceptor> micronautSendAsyncHttpExitStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<MicronautHttpRequestReflector> requestReflectorProvider) {
    return new MicronautSendAsyncHttpExitStartInterceptor_Factory(
        micronautSendAsyncHttpExitStartInterceptorMembersInjector, argsProvider, requestReflectorProvider);
  }
}
