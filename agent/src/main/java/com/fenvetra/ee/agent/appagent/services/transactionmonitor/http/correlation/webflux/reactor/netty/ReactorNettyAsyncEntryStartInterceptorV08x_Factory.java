/*
 * Creates interceptor instances for Dagger by holding one Provider for each constructor argument
 * plus a MembersInjector. Each get() call pulls a value from every provider in
 * constructor-argument order, runs the interceptor constructor, and then applies member injection
 * to the new object. The static create method is equivalent to calling the constructor. The
 * factory does no caching of its own, so any sharing of instances depends on how the providers and
 * the factory are bound.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty;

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

public final class ReactorNettyAsyncEntryStartInterceptorV08x_Factory implements Factory<ReactorNettyAsyncEntryStartInterceptorV08x> {
  /**
   * Applied to each interceptor after construction, so any field or method injection happens only
   * after the constructor has run.
   */
  private final MembersInjector<ReactorNettyAsyncEntryStartInterceptorV08x> reactorNettyAsyncEntryStartInterceptorV08xMembersInjector;

  /**
   * The providers below follow the interceptor constructor's parameter order, which get() relies
   * on when it passes their values positionally.
   */
  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<IConfigManager> configManagerProvider;

  private final Provider<AsyncConfiguration> asyncConfigurationProvider;

  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

  private final Provider<AsyncTransactionUtil> transactionUtilProvider;

  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  private final Provider<ReactorNettyHttpRequestReflector> reactorNettyHttpRequestReflectorProvider;

  private final Provider<ReactorNettyHttpResponseReflector> reactorNettyHttpResponseReflectorProvider;

  private final Provider<ReactorNettyReflectorUtils> reactorNettyReflectorUtilsProvider;

  private final Provider<TraceContextConfiguration> traceContextConfigurationProvider;

  /**
   * Only stores the providers; nothing is resolved until get() is called.
   */
  public ReactorNettyAsyncEntryStartInterceptorV08x_Factory(
      MembersInjector<ReactorNettyAsyncEntryStartInterceptorV08x> reactorNettyAsyncEntryStartInterceptorV08xMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<AsyncConfiguration> asyncConfigurationProvider,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<ReactorNettyHttpRequestReflector> reactorNettyHttpRequestReflectorProvider,
      Provider<ReactorNettyHttpResponseReflector> reactorNettyHttpResponseReflectorProvider,
      Provider<ReactorNettyReflectorUtils> reactorNettyReflectorUtilsProvider,
      Provider<TraceContextConfiguration> traceContextConfigurationProvider) {
    // These asserts run only when assertions are enabled; otherwise a null provider is stored and
    // fails later at get().
    assert reactorNettyAsyncEntryStartInterceptorV08xMembersInjector != null;
    this.reactorNettyAsyncEntryStartInterceptorV08xMembersInjector = reactorNettyAsyncEntryStartInterceptorV08xMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert asyncConfigurationProvider != null;
    this.asyncConfigurationProvider = asyncConfigurationProvider;
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
    assert transactionUtilProvider != null;
    this.transactionUtilProvider = transactionUtilProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
    assert reactorNettyHttpRequestReflectorProvider != null;
    this.reactorNettyHttpRequestReflectorProvider = reactorNettyHttpRequestReflectorProvider;
    assert reactorNettyHttpResponseReflectorProvider != null;
    this.reactorNettyHttpResponseReflectorProvider = reactorNettyHttpResponseReflectorProvider;
    assert reactorNettyReflectorUtilsProvider != null;
    this.reactorNettyReflectorUtilsProvider = reactorNettyReflectorUtilsProvider;
    assert traceContextConfigurationProvider != null;
    this.traceContextConfigurationProvider = traceContextConfigurationProvider;
  }

  @Override
  public ReactorNettyAsyncEntryStartInterceptorV08x get() {
    // Each call asks every provider for a value and builds a new interceptor, so repeated calls on
    // this factory produce distinct objects.
    return MembersInjectors.injectMembers(reactorNettyAsyncEntryStartInterceptorV08xMembersInjector, new ReactorNettyAsyncEntryStartInterceptorV08x(argsProvider.get(), configManagerProvider.get(), asyncConfigurationProvider.get(), asyncPayloadContextMapProvider.get(), transactionUtilProvider.get(), threadLocalManagerProvider.get(), reactorNettyHttpRequestReflectorProvider.get(), reactorNettyHttpResponseReflectorProvider.get(), reactorNettyReflectorUtilsProvider.get(), traceContextConfigurationProvider.get()));
  }

  /**
   * Takes the same arguments in the same order as the constructor and simply delegates to it.
   */
  public static Factory<ReactorNettyAsyncEntryStartInterceptorV08x> create(
      MembersInjector<ReactorNettyAsyncEntryStartInterceptorV08x> reactorNettyAsyncEntryStartInterceptorV08xMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<AsyncConfiguration> asyncConfigurationProvider,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<ReactorNettyHttpRequestReflector> reactorNettyHttpRequestReflectorProvider,
      Provider<ReactorNettyHttpResponseReflector> reactorNettyHttpResponseReflectorProvider,
      Provider<ReactorNettyReflectorUtils> reactorNettyReflectorUtilsProvider,
      Provider<TraceContextConfiguration> traceContextConfigurationProvider) {
    return new ReactorNettyAsyncEntryStartInterceptorV08x_Factory(reactorNettyAsyncEntryStartInterceptorV08xMembersInjector, argsProvider, configManagerProvider, asyncConfigurationProvider, asyncPayloadContextMapProvider, transactionUtilProvider, threadLocalManagerProvider, reactorNettyHttpRequestReflectorProvider, reactorNettyHttpResponseReflectorProvider, reactorNettyReflectorUtilsProvider, traceContextConfigurationProvider);
  }
}
