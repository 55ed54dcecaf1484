package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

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

/**
 * Builds AkkaHttpEntryStartInterceptor for Dagger. It holds one Provider for each constructor
 * parameter, plus a MembersInjector. Each get call pulls a value from every provider, constructs a
 * new interceptor and then passes it through the members injector before returning it. Whether the
 * injected dependencies are shared between instances depends on the providers it was given, not on
 * this factory.
 */
public final class AkkaHttpEntryStartInterceptor_Factory implements Factory<AkkaHttpEntryStartInterceptor> {
  /**
   * Applied after construction, so any member injection runs on a fully constructed interceptor.
   */
  private final MembersInjector<AkkaHttpEntryStartInterceptor> akkaHttpEntryStartInterceptorMembersInjector;

  /**
   * Each provider field below matches one constructor parameter of the interceptor, in the same
   * order.
   */
  private final Provider<AsyncConfiguration> asyncConfigurationProvider;

  private final Provider<IConfigManager> configManagerProvider;

  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  private final Provider<AsyncTransactionUtil> transactionUtilProvider;

  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<AkkaHttpResponseReflector> akkaHttpResponseReflectorProvider;

  private final Provider<AkkaHttpRequestReflector> akkaHttpRequestReflectorProvider;

  private final Provider<TraceContextConfiguration> traceContextConfigurationProvider;

  /**
   * Takes its arguments in the order the fields are declared, with the members injector first.
   */
  public AkkaHttpEntryStartInterceptor_Factory(
      MembersInjector<AkkaHttpEntryStartInterceptor> akkaHttpEntryStartInterceptorMembersInjector,
      Provider<AsyncConfiguration> asyncConfigurationProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<AkkaHttpResponseReflector> akkaHttpResponseReflectorProvider,
      Provider<AkkaHttpRequestReflector> akkaHttpRequestReflectorProvider,
      Provider<TraceContextConfiguration> traceContextConfigurationProvider) {
    // These asserts only run when JVM assertions are enabled; otherwise a null provider shows up
    // later as a NullPointerException inside get.
    assert akkaHttpEntryStartInterceptorMembersInjector != null;
    this.akkaHttpEntryStartInterceptorMembersInjector = akkaHttpEntryStartInterceptorMembersInjector;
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
    assert akkaHttpResponseReflectorProvider != null;
    this.akkaHttpResponseReflectorProvider = akkaHttpResponseReflectorProvider;
    assert akkaHttpRequestReflectorProvider != null;
    this.akkaHttpRequestReflectorProvider = akkaHttpRequestReflectorProvider;
    assert traceContextConfigurationProvider != null;
    this.traceContextConfigurationProvider = traceContextConfigurationProvider;
  }

  /**
   * Calls every provider's get each time, so each call yields a new interceptor instead of a
   * cached one.
   */
  @Override
  public AkkaHttpEntryStartInterceptor get() {
    // Arguments follow the interceptor constructor's parameter order, from AsyncConfiguration
    // through TraceContextConfiguration. Adding or moving a constructor parameter means changing
    // this call, the fields and both parameter lists together.
    return MembersInjectors.injectMembers(
        akkaHttpEntryStartInterceptorMembersInjector,
        new AkkaHttpEntryStartInterceptor(
            asyncConfigurationProvider.get(),
            configManagerProvider.get(),
            asyncPayloadContextMapProvider.get(),
            threadLocalManagerProvider.get(),
            transactionUtilProvider.get(),
            argsProvider.get(),
            akkaHttpResponseReflectorProvider.get(),
            akkaHttpRequestReflectorProvider.get(),
            traceContextConfigurationProvider.get()));
  }

  /**
   * A static entry point with the same parameters and order as the constructor, so it also does
   * the same null asserts.
   */
  public static Factory<AkkaHttpEntryStartInterceptor> create(
      MembersInjector<AkkaHttpEntryStartInterceptor> akkaHttpEntryStartInterceptorMembersInjector,
      Provider<AsyncConfiguration> asyncConfigurationProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<AkkaHttpResponseReflector> akkaHttpResponseReflectorProvider,
      Provider<AkkaHttpRequestReflector> akkaHttpRequestReflectorProvider,
      Provider<TraceContextConfiguration> traceContextConfigurationProvider) {
    // Returns a new factory on each call; no instance is shared between calls.
    return new AkkaHttpEntryStartInterceptor_Factory(
        akkaHttpEntryStartInterceptorMembersInjector,
        asyncConfigurationProvider,
        configManagerProvider,
        asyncPayloadContextMapProvider,
        threadLocalManagerProvider,
        transactionUtilProvider,
        argsProvider,
        akkaHttpResponseReflectorProvider,
        akkaHttpRequestReflectorProvider,
        traceContextConfigurationProvider);
  }
}
