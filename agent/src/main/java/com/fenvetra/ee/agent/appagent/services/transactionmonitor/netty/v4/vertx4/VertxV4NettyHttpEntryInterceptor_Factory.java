/*
 * Builds VertxV4NettyHttpEntryInterceptor instances for Dagger's dependency graph. It keeps one
 * javax.inject Provider for each interceptor constructor parameter, plus a MembersInjector. Each
 * call to get() asks every provider for a value in constructor-parameter order, constructs a new
 * interceptor, then runs member injection on it before returning it. The static create method only
 * wraps the constructor and returns the result typed as a Factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.vertx4;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4HttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4HttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Utils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Version;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

/**
 * There is no caching in this class: every get() constructs a new interceptor, so any sharing of
 * instances has to come from the scoping around this factory.
 */
public final class VertxV4NettyHttpEntryInterceptor_Factory implements Factory<VertxV4NettyHttpEntryInterceptor> {
  /**
   * Applied to each newly constructed interceptor through MembersInjectors.injectMembers, after
   * constructor injection has finished.
   */
  private final MembersInjector<VertxV4NettyHttpEntryInterceptor> vertxV4NettyHttpEntryInterceptorMembersInjector;

  /**
   * Each provider is queried again on every get(), so whether different interceptors share a
   * dependency depends on that provider's own scoping.
   */
  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<IConfigManager> configManagerProvider;

  private final Provider<AsyncConfiguration> asyncConfigurationProvider;

  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

  private final Provider<AsyncTransactionUtil> asyncTransactionUtilProvider;

  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  private final Provider<NettyConfiguration> nettyConfigurationProvider;

  /**
   * The values from the request and response reflector providers are passed only once per get(),
   * so the superclass and the interceptor's own fields receive the same reflector instances.
   */
  private final Provider<NettyV4HttpRequestReflector> nettyV4HttpRequestReflectorProvider;

  private final Provider<NettyV4HttpResponseReflector> nettyV4HttpResponseReflectorProvider;

  private final Provider<NettyV4Utils> nettyV4UtilsProvider;

  private final Provider<NettyV4Version> nettyV4VersionProvider;

  private final Provider<TraceContextConfiguration> traceContextConfigurationProvider;

  /**
   * The parameters follow the field order: the members injector comes first, and the providers
   * follow in the same order as the interceptor constructor's parameters.
   */
  public VertxV4NettyHttpEntryInterceptor_Factory(
      MembersInjector<VertxV4NettyHttpEntryInterceptor> vertxV4NettyHttpEntryInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<AsyncConfiguration> asyncConfigurationProvider,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> asyncTransactionUtilProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<NettyConfiguration> nettyConfigurationProvider,
      Provider<NettyV4HttpRequestReflector> nettyV4HttpRequestReflectorProvider,
      Provider<NettyV4HttpResponseReflector> nettyV4HttpResponseReflectorProvider,
      Provider<NettyV4Utils> nettyV4UtilsProvider,
      Provider<NettyV4Version> nettyV4VersionProvider,
      Provider<TraceContextConfiguration> traceContextConfigurationProvider) {
    // These asserts run only when JVM assertions are enabled; otherwise a null argument is stored
    // and shows up as a NullPointerException only when get() calls that provider.
    assert vertxV4NettyHttpEntryInterceptorMembersInjector != null;
    this.vertxV4NettyHttpEntryInterceptorMembersInjector = vertxV4NettyHttpEntryInterceptorMembersInjector;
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
    assert nettyV4HttpRequestReflectorProvider != null;
    this.nettyV4HttpRequestReflectorProvider = nettyV4HttpRequestReflectorProvider;
    assert nettyV4HttpResponseReflectorProvider != null;
    this.nettyV4HttpResponseReflectorProvider = nettyV4HttpResponseReflectorProvider;
    assert nettyV4UtilsProvider != null;
    this.nettyV4UtilsProvider = nettyV4UtilsProvider;
    assert nettyV4VersionProvider != null;
    this.nettyV4VersionProvider = nettyV4VersionProvider;
    assert traceContextConfigurationProvider != null;
    this.traceContextConfigurationProvider = traceContextConfigurationProvider;
  }

  @Override
  public VertxV4NettyHttpEntryInterceptor get() {
    // Java evaluates the arguments left to right, so the providers are queried in constructor
    // order; if one throws, no interceptor is built and the providers after it are not called.
    return MembersInjectors.injectMembers(vertxV4NettyHttpEntryInterceptorMembersInjector, new VertxV4NettyHttpEntryInterceptor(argsProvider.get(), configManagerProvider.get(), asyncConfigurationProvider.get(), asyncPayloadContextMapProvider.get(), asyncTransactionUtilProvider.get(), threadLocalManagerProvider.get(), nettyConfigurationProvider.get(), nettyV4HttpRequestReflectorProvider.get(), nettyV4HttpResponseReflectorProvider.get(), nettyV4UtilsProvider.get(), nettyV4VersionProvider.get(), traceContextConfigurationProvider.get()));
  }

  /**
   * Returns the same object as calling the constructor directly, but typed as Factory so the
   * caller depends only on the interface.
   */
  public static Factory<VertxV4NettyHttpEntryInterceptor> create(
      MembersInjector<VertxV4NettyHttpEntryInterceptor> vertxV4NettyHttpEntryInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<AsyncConfiguration> asyncConfigurationProvider,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> asyncTransactionUtilProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<NettyConfiguration> nettyConfigurationProvider,
      Provider<NettyV4HttpRequestReflector> nettyV4HttpRequestReflectorProvider,
      Provider<NettyV4HttpResponseReflector> nettyV4HttpResponseReflectorProvider,
      Provider<NettyV4Utils> nettyV4UtilsProvider,
      Provider<NettyV4Version> nettyV4VersionProvider,
      Provider<TraceContextConfiguration> traceContextConfigurationProvider) {  
    return new VertxV4NettyHttpEntryInterceptor_Factory(vertxV4NettyHttpEntryInterceptorMembersInjector, argsProvider, configManagerProvider, asyncConfigurationProvider, asyncPayloadContextMapProvider, asyncTransactionUtilProvider, threadLocalManagerProvider, nettyConfigurationProvider, nettyV4HttpRequestReflectorProvider, nettyV4HttpResponseReflectorProvider, nettyV4UtilsProvider, nettyV4VersionProvider, traceContextConfigurationProvider);
  }
}
