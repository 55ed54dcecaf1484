/*
 * Builds MicronautHttpEntryInterceptor instances for Dagger by holding one Provider per
 * constructor dependency plus a MembersInjector. Each get() calls get() on every provider, invokes
 * the interceptor constructor in its parameter order, then runs the members injector on the new
 * object before returning it. create() is a static shorthand for the constructor. The
 * constructor's asserts check for null arguments only when the JVM runs with assertions enabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class MicronautHttpEntryInterceptor_Factory implements Factory<MicronautHttpEntryInterceptor> {
  /**
   * Applied to every newly constructed interceptor, covering any member injection the interceptor
   * declares beyond its constructor.
   */
  private final MembersInjector<MicronautHttpEntryInterceptor> micronautHttpEntryInterceptorMembersInjector;

  /**
   * One Provider per constructor parameter of MicronautHttpEntryInterceptor, declared in the same
   * order as that constructor's parameters.
   */
  private final Provider<AsyncConfiguration> asyncConfigurationProvider;

  private final Provider<IConfigManager> configManagerProvider;

  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  private final Provider<AsyncTransactionUtil> transactionUtilProvider;

  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<MicronautHttpRequestReflector> requestReflectorProvider;

  private final Provider<MicronautHttpResponseReflector> responseReflectorProvider;

  private final Provider<TraceContextConfiguration> traceContextConfigurationProvider;

  /**
   * Providers are only stored here, not invoked, so each dependency is resolved when get() runs
   * rather than when the factory is built.
   */
  public MicronautHttpEntryInterceptor_Factory(
      MembersInjector<MicronautHttpEntryInterceptor> micronautHttpEntryInterceptorMembersInjector,
      Provider<AsyncConfiguration> asyncConfigurationProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<MicronautHttpRequestReflector> requestReflectorProvider,
      Provider<MicronautHttpResponseReflector> responseReflectorProvider,
      Provider<TraceContextConfiguration> traceContextConfigurationProvider) {
    // These asserts run only with assertions enabled (-ea); otherwise a null provider is stored
    // and fails with a NullPointerException on the first get() call.
    assert micronautHttpEntryInterceptorMembersInjector != null;
    this.micronautHttpEntryInterceptorMembersInjector =
        micronautHttpEntryInterceptorMembersInjector;
    assert asyncConfigurationProvider != null;
    this.asyncConfigurationProvider = asyncConfigurationProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
    assert transactionUtilProvider != null;
    this.transactionUtilProvider = transactionUtilProvider;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert requestReflectorProvider != null;
    this.requestReflectorProvider = requestReflectorProvider;
    assert responseReflectorProvider != null;
    this.responseReflectorProvider = responseReflectorProvider;
    assert traceContextConfigurationProvider != null;
    this.traceContextConfigurationProvider = traceContextConfigurationProvider;
  }

  @Override
  public MicronautHttpEntryInterceptor get() {
    // Arguments must follow the interceptor constructor's order; since all nine parameter types
    // differ, a mismatch fails to compile, and a new constructor parameter needs a matching
    // Provider field, constructor argument and create() argument here.
    return MembersInjectors.injectMembers(
        micronautHttpEntryInterceptorMembersInjector,
        new MicronautHttpEntryInterceptor(
            asyncConfigurationProvider.get(),
            configManagerProvider.get(),
            asyncPayloadContextMapProvider.get(),
            threadLocalManagerProvider.get(),
            transactionUtilProvider.get(),
            argsProvider.get(),
            requestReflectorProvider.get(),
            responseReflectorProvider.get(),
            traceContextConfigurationProvider.get()));
  }

  /**
   * Static entry point that forwards its arguments unchanged, in the same order, to the
   * constructor.
   */
  public static Factory<MicronautHttpEntryInterceptor> create(
      MembersInjector<MicronautHttpEntryInterceptor> micronautHttpEntryInterceptorMembersInjector,
      Provider<AsyncConfiguration> asyncConfigurationProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<MicronautHttpRequestReflector> requestReflectorProvider,
      Provider<MicronautHttpResponseReflector> responseReflectorProvider,
      Provider<TraceContextConfiguration> traceContextConfigurationProvider) {
    return new MicronautHttpEntryInterceptor_Factory(
        micronautHttpEntryInterceptorMembersInjector,
        asyncConfigurationProvider,
        configManagerProvider,
        asyncPayloadContextMapProvider,
        threadLocalManagerProvider,
        transactionUtilProvider,
        argsProvider,
        requestReflectorProvider,
        responseReflectorProvider,
        traceContextConfigurationProvider);
  }
}
