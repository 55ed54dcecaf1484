/*
 * Dagger factory that produces MicronautSendHttpExitInterceptor instances. It holds one members
 * injector and five providers, one for each constructor argument. Each get() call first asks every
 * provider for its value in constructor order, then constructs the interceptor, and then runs the
 * members injector on the new object before returning it. The static create() method only forwards
 * its six arguments to the constructor. Because get() keeps nothing between calls, each call
 * yields a separate interceptor, and any sharing of dependencies depends on the providers passed
 * in.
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

public final class MicronautSendHttpExitInterceptor_Factory implements Factory<MicronautSendHttpExitInterceptor> {
  /**
   * Applied after construction, so members it injects are not yet set while the interceptor's
   * constructor runs.
   */
  private final MembersInjector<MicronautSendHttpExitInterceptor> micronautSendHttpExitInterceptorMembersInjector;

  /**
   * Each provider field matches one constructor parameter of the interceptor, and get() reads them
   * in that same order.
   */
  private final Provider<AFTEPConstructorArgs> argsProvider;

  private final Provider<AsyncExitADDRegInfoRegistry> exitADDRegInfoRegistryProvider;

  private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;

  private final Provider<MicronautHttpRequestReflector> requestReflectorProvider;

  /**
   * The scrubber provider is read last in get(), matching the position of SensitiveDataScrubber as
   * the fifth constructor argument.
   */
  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public MicronautSendHttpExitInterceptor_Factory(
      MembersInjector<MicronautSendHttpExitInterceptor> micronautSendHttpExitInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> exitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<MicronautHttpRequestReflector> requestReflectorProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // The null checks here are asserts, which are skipped unless assertions are enabled; a null
    // provider then surfaces as a NullPointerException inside get() instead of here.
    assert micronautSendHttpExitInterceptorMembersInjector != null;
    this.micronautSendHttpExitInterceptorMembersInjector = micronautSendHttpExitInterceptorMembersInjector;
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
  public MicronautSendHttpExitInterceptor get() {
    // Evaluation order is args, registry, registrar, reflector, scrubber; if any provider throws,
    // no interceptor is built and the members injector is never run.
    return MembersInjectors.injectMembers(
        micronautSendHttpExitInterceptorMembersInjector,
        new MicronautSendHttpExitInterceptor(
            argsProvider.get(),
            exitADDRegInfoRegistryProvider.get(),
            exitADDRegistrarProvider.get(),
            requestReflectorProvider.get(),
            sensitiveDataScrubberProvider.get()));
  }

  public static Factory<MicronautSendHttpExitInterceptor> create(
      MembersInjector<MicronautSendHttpExitInterceptor> micronautSendHttpExitInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> exitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<MicronautHttpRequestReflector> requestReflectorProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // Argument order must match the constructor exactly, because several parameters share the
    // Provider type and the compiler cannot catch a mix-up between them.
    return new MicronautSendHttpExitInterceptor_Factory(
        micronautSendHttpExitInterceptorMembersInjector, argsProvider, exitADDRegInfoRegistryProvider, exitADDRegistrarProvider, requestReflectorProvider, sensitiveDataScrubberProvider);
  }
}
