/*
 * Dagger factory that produces MicronautStreamHttpExitInterceptor instances. It keeps a members
 * injector and one provider for each of the five constructor parameters. On each get() it draws a
 * value from every provider in parameter order, builds a new interceptor and runs the members
 * injector on it before handing it back. The static create() forwards its arguments unchanged to
 * the constructor. No instance is cached here, so each get() call makes a fresh interceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class MicronautStreamHttpExitInterceptor_Factory implements Factory<MicronautStreamHttpExitInterceptor> {
  /**
   * Run against each interceptor after construction, so the constructor cannot rely on anything
   * this injector sets.
   */
  private final MembersInjector<MicronautStreamHttpExitInterceptor> micronautStreamHttpExitInterceptorMembersInjector;

  /**
   * The five provider fields mirror the interceptor's constructor parameters one to one, in the
   * order get() uses them.
   */
  private final Provider<AFTEPConstructorArgs> argsProvider;

  private final Provider<AsyncExitADDRegInfoRegistry> exitADDRegInfoRegistryProvider;

  private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;

  private final Provider<MicronautHttpRequestReflector> requestReflectorProvider;

  /**
   * Read last in get(), supplying the fifth constructor argument.
   */
  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public MicronautStreamHttpExitInterceptor_Factory(
      MembersInjector<MicronautStreamHttpExitInterceptor> micronautStreamHttpExitInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> exitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<MicronautHttpRequestReflector> requestReflectorProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // Each check is an assert and therefore inactive by default; a null provider stored while
    // assertions are off fails later with a NullPointerException in get().
    assert micronautStreamHttpExitInterceptorMembersInjector != null;
    this.micronautStreamHttpExitInterceptorMembersInjector = micronautStreamHttpExitInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert exitADDRegInfoRegistryProvider != null;
    this.exitADDRegInfoRegistryProvider = exitADDRegInfoRegistryProvider;
    assert exitADDRegistrarProvider != null;
    this.exitADDRegistrarProvider = exitADDRegistrarProvider;
    assert requestReflectorProvider != null;
    this.requestReflectorProvider = requestReflectorProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public MicronautStreamHttpExitInterceptor get() {
    // Providers are invoked left to right, args through scrubber; an exception from any of them
    // aborts the call before construction, so the members injector never sees a partly built
    // object.
    return MembersInjectors.injectMembers(
        micronautStreamHttpExitInterceptorMembersInjector,
        new MicronautStreamHttpExitInterceptor(
            argsProvider.get(),
            exitADDRegInfoRegistryProvider.get(),
            exitADDRegistrarProvider.get(),
            requestReflectorProvider.get(),
            sensitiveDataScrubberProvider.get()));
  }

  public static Factory<MicronautStreamHttpExitInterceptor> create(
      MembersInjector<MicronautStreamHttpExitInterceptor> micronautStreamHttpExitInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> exitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<MicronautHttpRequestReflector> requestReflectorProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // The parameters must stay in constructor order; since all five providers are Provider types,
    // swapping two of the same type would compile and silently miswire the interceptor.
    return new MicronautStreamHttpExitInterceptor_Factory(
        micronautStreamHttpExitInterceptorMembersInjector, argsProvider, exitADDRegInfoRegistryProvider, exitADDRegistrarProvider, requestReflectorProvider, sensitiveDataScrubberProvider);
  }
}
