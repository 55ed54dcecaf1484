/*
 * Builds AkkaHttpStreamEntryStartInterceptor instances for the Dagger object graph. The factory
 * keeps one provider for each constructor argument, plus a members injector. Each get() call asks
 * every provider for a value, passes the ten values to the interceptor constructor, then runs
 * member injection on the new object before returning it. create() is the static way to build the
 * factory from those providers, and it does the same as calling the constructor directly.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.stream;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpResponseReflector;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AkkaHttpStreamEntryStartInterceptor_Factory
    implements Factory<AkkaHttpStreamEntryStartInterceptor> {
  private final MembersInjector<AkkaHttpStreamEntryStartInterceptor>
      akkaHttpStreamEntryStartInterceptorMembersInjector;

  /**
   * Every provider below is called once per get(). Whether the interceptor gets a shared object or
   * a new one depends on how that type is bound in the graph, not on this factory.
   */
  private final Provider<AsyncConfiguration> asyncConfigurationProvider;

  private final Provider<IConfigManager> configManagerProvider;

  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  private final Provider<AsyncTransactionUtil> transactionUtilProvider;

  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<AkkaHttpResponseReflector> akkaHttpResponseReflectorProvider;

  private final Provider<AkkaHttpRequestReflector> akkaHttpRequestReflectorProvider;

  private final Provider<AkkaHttpStreamConfiguration> akkaHttpStreamConfigurationProvider;

  private final Provider<TraceContextConfiguration> traceContextConfigurationProvider;

  public AkkaHttpStreamEntryStartInterceptor_Factory(
      MembersInjector<AkkaHttpStreamEntryStartInterceptor>
          akkaHttpStreamEntryStartInterceptorMembersInjector,
      Provider<AsyncConfiguration> asyncConfigurationProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<AkkaHttpResponseReflector> akkaHttpResponseReflectorProvider,
      Provider<AkkaHttpRequestReflector> akkaHttpRequestReflectorProvider,
      Provider<AkkaHttpStreamConfiguration> akkaHttpStreamConfigurationProvider,
      Provider<TraceContextConfiguration> traceContextConfigurationProvider) {
    // These asserts only run when the JVM has assertions enabled. Without them a null provider is
    // stored here and fails later, with a NullPointerException, on the first get().
    assert akkaHttpStreamEntryStartInterceptorMembersInjector != null;
    this.akkaHttpStreamEntryStartInterceptorMembersInjector =
        akkaHttpStreamEntryStartInterceptorMembersInjector;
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
    assert akkaHttpStreamConfigurationProvider != null;
    this.akkaHttpStreamConfigurationProvider = akkaHttpStreamConfigurationProvider;
    assert traceContextConfigurationProvider != null;
    this.traceContextConfigurationProvider = traceContextConfigurationProvider;
  }

  @Override
  public AkkaHttpStreamEntryStartInterceptor get() {
    // The provider values must be given in the same order as the interceptor constructor's
    // parameters. Adding or reordering a constructor parameter means changing this call, the
    // fields and both parameter lists together. injectMembers returns the same instance it was
    // given, after injecting it.
    return MembersInjectors.injectMembers(
        akkaHttpStreamEntryStartInterceptorMembersInjector,
        new AkkaHttpStreamEntryStartInterceptor(
            asyncConfigurationProvider.get(),
            configManagerProvider.get(),
            asyncPayloadContextMapProvider.get(),
            threadLocalManagerProvider.get(),
            transactionUtilProvider.get(),
            argsProvider.get(),
            akkaHttpResponseReflectorProvider.get(),
            akkaHttpRequestReflectorProvider.get(),
            akkaHttpStreamConfigurationProvider.get(),
            traceContextConfigurationProvider.get()));
  }

  /**
   * Takes the same arguments in the same order as the constructor, so callers can get a Factory
   * without naming the concrete class.
   */
  public static Factory<AkkaHttpStreamEntryStartInterceptor> create(
      MembersInjector<AkkaHttpStreamEntryStartInterceptor>
          akkaHttpStreamEntryStartInterceptorMembersInjector,
      Provider<AsyncConfiguration> asyncConfigurationProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<AkkaHttpResponseReflector> akkaHttpResponseReflectorProvider,
      Provider<AkkaHttpRequestReflector> akkaHttpRequestReflectorProvider,
      Provider<AkkaHttpStreamConfiguration> akkaHttpStreamConfigurationProvider,
      Provider<TraceContextConfiguration> traceContextConfigurationProvider) {
    return new AkkaHttpStreamEntryStartInterceptor_Factory(
        akkaHttpStreamEntryStartInterceptorMembersInjector,
        asyncConfigurationProvider,
        configManagerProvider,
        asyncPayloadContextMapProvider,
        threadLocalManagerProvider,
        transactionUtilProvider,
        argsProvider,
        akkaHttpResponseReflectorProvider,
        akkaHttpRequestReflectorProvider,
        akkaHttpStreamConfigurationProvider,
        traceContextConfigurationProvider);
  }
}
