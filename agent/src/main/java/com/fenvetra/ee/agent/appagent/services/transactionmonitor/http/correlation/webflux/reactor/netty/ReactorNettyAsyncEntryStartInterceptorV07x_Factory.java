/*
 * Produces ReactorNettyAsyncEntryStartInterceptorV07x instances. The constructor stores a members
 * injector and ten providers, one for each interceptor constructor parameter. get() resolves all
 * ten, builds the interceptor and applies member injection to it before returning. The static
 * create method is shorthand for the constructor with identical arguments, and nothing besides the
 * providers themselves is shared between get() calls.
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

public final class ReactorNettyAsyncEntryStartInterceptorV07x_Factory implements Factory<ReactorNettyAsyncEntryStartInterceptorV07x> {
  /**
   * Run on each new instance after its constructor, so member injection happens only once the
   * final fields, such as the reflectors and TraceContextConfiguration, are already set.
   */
  private final MembersInjector<ReactorNettyAsyncEntryStartInterceptorV07x> reactorNettyAsyncEntryStartInterceptorV07xMembersInjector;

  /**
   * Supplies the ATEPConstructorArgs from which the interceptor also takes its TransactionMonitor,
   * so one provider call feeds both the superclass and that field.
   */
  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<IConfigManager> configManagerProvider;

  private final Provider<AsyncConfiguration> asyncConfigurationProvider;

  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

  private final Provider<AsyncTransactionUtil> transactionUtilProvider;

  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  private final Provider<ReactorNettyHttpRequestReflector> reactorNettyHttpRequestReflectorProvider;

  /**
   * A single value from this provider per get() call is given to the constructor, which hands it
   * to the superclass and also keeps it for its own cleanup.
   */
  private final Provider<ReactorNettyHttpResponseReflector> reactorNettyHttpResponseReflectorProvider;

  private final Provider<ReactorNettyReflectorUtils> reactorNettyReflectorUtilsProvider;

  private final Provider<TraceContextConfiguration> traceContextConfigurationProvider;

  public ReactorNettyAsyncEntryStartInterceptorV07x_Factory(
      MembersInjector<ReactorNettyAsyncEntryStartInterceptorV07x> reactorNettyAsyncEntryStartInterceptorV07xMembersInjector,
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
    // Each assert checks one argument only when JVM assertions are enabled; otherwise a null is
    // stored without any check.
    assert reactorNettyAsyncEntryStartInterceptorV07xMembersInjector != null;
    this.reactorNettyAsyncEntryStartInterceptorV07xMembersInjector = reactorNettyAsyncEntryStartInterceptorV07xMembersInjector;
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

  /**
   * Every call asks each provider anew and constructs a separate interceptor. The ten provider
   * calls run in argument order, so a provider that throws stops construction before the members
   * injector is reached.
   */
  @Override
  public ReactorNettyAsyncEntryStartInterceptorV07x get() {
    return
        MembersInjectors.injectMembers(
            reactorNettyAsyncEntryStartInterceptorV07xMembersInjector,
            new ReactorNettyAsyncEntryStartInterceptorV07x(
                argsProvider.get(),
                configManagerProvider.get(),
                asyncConfigurationProvider.get(),
                asyncPayloadContextMapProvider.get(),
                transactionUtilProvider.get(),
                threadLocalManagerProvider.get(),
                reactorNettyHttpRequestReflectorProvider.get(),
                reactorNettyHttpResponseReflectorProvider.get(),
                reactorNettyReflectorUtilsProvider.get(),
                traceContextConfigurationProvider.get()));
  }

  /**
   * Static factory equivalent to the constructor, returning the result typed as Factory so callers
   * depend only on the get() contract.
   */
  public static Factory<ReactorNettyAsyncEntryStartInterceptorV07x> create(
      MembersInjector<ReactorNettyAsyncEntryStartInterceptorV07x> reactorNettyAsyncEntryStartInterceptorV07xMembersInjector,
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
    return new ReactorNettyAsyncEntryStartInterceptorV07x_Factory(
        reactorNettyAsyncEntryStartInterceptorV07xMembersInjector,
        argsProvider,
        configManagerProvider,
        asyncConfigurationProvider,
        asyncPayloadContextMapProvider,
        transactionUtilProvider,
        threadLocalManagerProvider,
        reactorNettyHttpRequestReflectorProvider,
        reactorNettyHttpResponseReflectorProvider,
        reactorNettyReflectorUtilsProvider,
        traceContextConfigurationProvider);
  }
}
