/*
 * Supplies VertxHttpEntryStartInterceptor instances through Dagger's Factory contract, from one
 * MembersInjector plus eleven Providers, one per interceptor constructor parameter. The
 * constructor only checks and stores these, and the static create method is a shorthand for it.
 * Each get() call resolves every provider, constructs a fresh interceptor with those values and
 * passes it through the members injector before returning it. The factory itself keeps no
 * reference to the interceptors it builds.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpReflectorUtils;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class VertxHttpEntryStartInterceptor_Factory implements Factory<VertxHttpEntryStartInterceptor> {
  /**
   * Runs field and method injection on each interceptor that get() constructs.
   */
  private final MembersInjector<VertxHttpEntryStartInterceptor>
      vertxHttpEntryStartInterceptorMembersInjector;

  private final Provider<AsyncConfiguration> asyncConfigurationProvider;

  private final Provider<IConfigManager> configManagerProvider;

  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  private final Provider<AsyncTransactionUtil> transactionUtilProvider;

  private final Provider<ATEPConstructorArgs> argsProvider;

  /**
   * Feeds the interceptor constructor's vertxHttpConfiguration parameter.
   */
  private final Provider<VertxHttpConfiguration> configurationProvider;

  private final Provider<VertxNettyHttpRequestReflector> nettyHttpRequestReflectorProvider;

  /**
   * Feeds the VertxNettyHttpResponseReflector parameter, which the interceptor passes to its base
   * class and also keeps as its own response reflector.
   */
  private final Provider<VertxNettyHttpResponseReflector> vertxNettyHttpResponseReflectorProvider;

  private final Provider<VertxHttpReflectorUtils> vertxHttpReflectorUtilsProvider;

  private final Provider<TraceContextConfiguration> traceContextConfigurationProvider;

  public VertxHttpEntryStartInterceptor_Factory(
      MembersInjector<VertxHttpEntryStartInterceptor>
          vertxHttpEntryStartInterceptorMembersInjector,
      Provider<AsyncConfiguration> asyncConfigurationProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<VertxHttpConfiguration> configurationProvider,
      Provider<VertxNettyHttpRequestReflector> nettyHttpRequestReflectorProvider,
      Provider<VertxNettyHttpResponseReflector> vertxNettyHttpResponseReflectorProvider,
      Provider<VertxHttpReflectorUtils> vertxHttpReflectorUtilsProvider,
      Provider<TraceContextConfiguration> traceContextConfigurationProvider) {
    // These asserts only run when the JVM has assertions enabled; without them the arguments are
    // stored unchecked.
    assert vertxHttpEntryStartInterceptorMembersInjector != null;
    this.vertxHttpEntryStartInterceptorMembersInjector =
        vertxHttpEntryStartInterceptorMembersInjector;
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
    assert configurationProvider != null;
    this.configurationProvider = configurationProvider;
    assert nettyHttpRequestReflectorProvider != null;
    this.nettyHttpRequestReflectorProvider = nettyHttpRequestReflectorProvider;
    assert vertxNettyHttpResponseReflectorProvider != null;
    this.vertxNettyHttpResponseReflectorProvider = vertxNettyHttpResponseReflectorProvider;
    assert vertxHttpReflectorUtilsProvider != null;
    this.vertxHttpReflectorUtilsProvider = vertxHttpReflectorUtilsProvider;
    assert traceContextConfigurationProvider != null;
    this.traceContextConfigurationProvider = traceContextConfigurationProvider;
  }

  @Override
  public VertxHttpEntryStartInterceptor get() {
    // Providers are resolved once per call, in the interceptor constructor's parameter order, and
    // the result of injectMembers is what callers receive. Two get() calls therefore yield two
    // distinct interceptor objects.
    return MembersInjectors.injectMembers(
        vertxHttpEntryStartInterceptorMembersInjector,
        new VertxHttpEntryStartInterceptor(
            asyncConfigurationProvider.get(),
            configManagerProvider.get(),
            asyncPayloadContextMapProvider.get(),
            threadLocalManagerProvider.get(),
            transactionUtilProvider.get(),
            argsProvider.get(),
            configurationProvider.get(),
            nettyHttpRequestReflectorProvider.get(),
            vertxNettyHttpResponseReflectorProvider.get(),
            vertxHttpReflectorUtilsProvider.get(),
            traceContextConfigurationProvider.get()));
  }

  /**
   * Static shorthand that forwards its arguments unchanged and in the same order to the
   * constructor, adding no checks beyond the constructor's asserts.
   */
  public static Factory<VertxHttpEntryStartInterceptor> create(
      MembersInjector<VertxHttpEntryStartInterceptor>
          vertxHttpEntryStartInterceptorMembersInjector,
      Provider<AsyncConfiguration> asyncConfigurationProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<VertxHttpConfiguration> configurationProvider,
      Provider<VertxNettyHttpRequestReflector> nettyHttpRequestReflectorProvider,
      Provider<VertxNettyHttpResponseReflector> vertxNettyHttpResponseReflectorProvider,
      Provider<VertxHttpReflectorUtils> vertxHttpReflectorUtilsProvider,
      Provider<TraceContextConfiguration> traceContextConfigurationProvider) {
    return new VertxHttpEntryStartInterceptor_Factory(
        vertxHttpEntryStartInterceptorMembersInjector,
        asyncConfigurationProvider,
        configManagerProvider,
        asyncPayloadContextMapProvider,
        threadLocalManagerProvider,
        transactionUtilProvider,
        argsProvider,
        configurationProvider,
        nettyHttpRequestReflectorProvider,
        vertxNettyHttpResponseReflectorProvider,
        vertxHttpReflectorUtilsProvider,
        traceContextConfigurationProvider);
  }
}
