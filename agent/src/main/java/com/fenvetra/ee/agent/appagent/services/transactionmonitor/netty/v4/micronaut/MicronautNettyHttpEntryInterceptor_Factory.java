/*
 * Builds MicronautNettyHttpEntryInterceptor instances for Dagger from one members injector and
 * thirteen providers, one per constructor argument. The constructor and the static create method
 * only store these, and nothing is resolved until get() is called. Each get() asks every provider
 * for a value and passes the values to the interceptor's constructor in its parameter order. It
 * then runs the members injector on the new object and returns it. The factory keeps no
 * interceptor of its own, so how far dependencies are shared between interceptors depends on the
 * providers it was given.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.micronaut;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4HttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Utils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Version;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

/**
 * Final, and its fields never change after construction, so one factory can serve any number of
 * get() calls.
 */
public final class MicronautNettyHttpEntryInterceptor_Factory implements Factory<MicronautNettyHttpEntryInterceptor> {
  /**
   * Applied in get() only after the constructor returns, so field or method injection on the
   * interceptor sees an object whose thirteen constructor arguments are already in place.
   */
  private final MembersInjector<MicronautNettyHttpEntryInterceptor> micronautNettyHttpEntryInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<IConfigManager> configManagerProvider;

  private final Provider<AsyncConfiguration> asyncConfigurationProvider;

  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

  private final Provider<AsyncTransactionUtil> asyncTransactionUtilProvider;

  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  private final Provider<NettyConfiguration> nettyConfigurationProvider;

  private final Provider<MicronautNettyHttpRequestReflector> micronautNettyHttpRequestReflectorProvider;

  private final Provider<NettyV4HttpResponseReflector> nettyV4HttpResponseReflectorProvider;

  private final Provider<NettyV4Utils> nettyV4UtilsProvider;

  private final Provider<NettyV4Version> nettyV4VersionProvider;

  private final Provider<TraceContextConfiguration> traceContextConfigurationProvider;

  private final Provider<MicronautFrameworkIdentifier> micronautFrameworkIdentifierProvider;

  /**
   * Parameters come in the interceptor constructor's order, after the leading members injector,
   * and create uses the same order. The asserts check for null only when the JVM runs with
   * assertions enabled (-ea). Otherwise a null provider is stored and first fails with a
   * NullPointerException inside get().
   */
  public MicronautNettyHttpEntryInterceptor_Factory(MembersInjector<MicronautNettyHttpEntryInterceptor> micronautNettyHttpEntryInterceptorMembersInjector, Provider<ATEPConstructorArgs> argsProvider, Provider<IConfigManager> configManagerProvider, Provider<AsyncConfiguration> asyncConfigurationProvider, Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider, Provider<AsyncTransactionUtil> asyncTransactionUtilProvider, Provider<ThreadLocalManager> threadLocalManagerProvider, Provider<NettyConfiguration> nettyConfigurationProvider, Provider<MicronautNettyHttpRequestReflector> micronautNettyHttpRequestReflectorProvider, Provider<NettyV4HttpResponseReflector> nettyV4HttpResponseReflectorProvider, Provider<NettyV4Utils> nettyV4UtilsProvider, Provider<NettyV4Version> nettyV4VersionProvider, Provider<TraceContextConfiguration> traceContextConfigurationProvider, Provider<MicronautFrameworkIdentifier> micronautFrameworkIdentifierProvider) {
    assert micronautNettyHttpEntryInterceptorMembersInjector != null;
    this.micronautNettyHttpEntryInterceptorMembersInjector = micronautNettyHttpEntryInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert asyncConfigurationProvider != null;
    this.asyncConfigurationProvider = asyncConfigurationProvider;
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
    assert asyncTransactionUtilProvider != null;
    this.asyncTransactionUtilProvider = asyncTransactionUtilProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
    assert nettyConfigurationProvider != null;
    this.nettyConfigurationProvider = nettyConfigurationProvider;
    assert micronautNettyHttpRequestReflectorProvider != null;
    this.micronautNettyHttpRequestReflectorProvider = micronautNettyHttpRequestReflectorProvider;
    assert nettyV4HttpResponseReflectorProvider != null;
    this.nettyV4HttpResponseReflectorProvider = nettyV4HttpResponseReflectorProvider;
    assert nettyV4UtilsProvider != null;
    this.nettyV4UtilsProvider = nettyV4UtilsProvider;
    assert nettyV4VersionProvider != null;
    this.nettyV4VersionProvider = nettyV4VersionProvider;
    assert traceContextConfigurationProvider != null;
    this.traceContextConfigurationProvider = traceContextConfigurationProvider;
    assert micronautFrameworkIdentifierProvider != null;
    this.micronautFrameworkIdentifierProvider = micronautFrameworkIdentifierProvider;
  }

  /**
   * Calls each provider's get() once per call, left to right in constructor order, so a provider
   * that throws stops the build before the interceptor exists and the members injector never runs.
   * All thirteen parameter types differ, so swapping two arguments here would not compile.
   * MembersInjectors.injectMembers returns the instance it injected, and that instance is what
   * callers receive.
   */
  @Override
  public MicronautNettyHttpEntryInterceptor get() {
    return MembersInjectors.injectMembers(micronautNettyHttpEntryInterceptorMembersInjector, new MicronautNettyHttpEntryInterceptor(argsProvider.get(), configManagerProvider.get(), asyncConfigurationProvider.get(), asyncPayloadContextMapProvider.get(), asyncTransactionUtilProvider.get(), threadLocalManagerProvider.get(), nettyConfigurationProvider.get(), micronautNettyHttpRequestReflectorProvider.get(), nettyV4HttpResponseReflectorProvider.get(), nettyV4UtilsProvider.get(), nettyV4VersionProvider.get(), traceContextConfigurationProvider.get(), micronautFrameworkIdentifierProvider.get()));
  }

  /**
   * Static entry point with the same effect as the constructor, returned as the Factory interface
   * so callers depend only on that type.
   */
  public static Factory<MicronautNettyHttpEntryInterceptor> create(MembersInjector<MicronautNettyHttpEntryInterceptor> micronautNettyHttpEntryInterceptorMembersInjector, Provider<ATEPConstructorArgs> argsProvider, Provider<IConfigManager> configManagerProvider, Provider<AsyncConfiguration> asyncConfigurationProvider, Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider, Provider<AsyncTransactionUtil> asyncTransactionUtilProvider, Provider<ThreadLocalManager> threadLocalManagerProvider, Provider<NettyConfiguration> nettyConfigurationProvider, Provider<MicronautNettyHttpRequestReflector> micronautNettyHttpRequestReflectorProvider, Provider<NettyV4HttpResponseReflector> nettyV4HttpResponseReflectorProvider, Provider<NettyV4Utils> nettyV4UtilsProvider, Provider<NettyV4Version> nettyV4VersionProvider, Provider<TraceContextConfiguration> traceContextConfigurationProvider, Provider<MicronautFrameworkIdentifier> micronautFrameworkIdentifierProvider) {
    return new MicronautNettyHttpEntryInterceptor_Factory(micronautNettyHttpEntryInterceptorMembersInjector, argsProvider, configManagerProvider, asyncConfigurationProvider, asyncPayloadContextMapProvider, asyncTransactionUtilProvider, threadLocalManagerProvider, nettyConfigurationProvider, micronautNettyHttpRequestReflectorProvider, nettyV4HttpResponseReflectorProvider, nettyV4UtilsProvider, nettyV4VersionProvider, traceContextConfigurationProvider, micronautFrameworkIdentifierProvider);
  }
}
