/*
 * Supplies UndertowAsyncEntryStartInterceptor instances for Dagger. It holds a MembersInjector and
 * ten Providers, one per constructor parameter of the interceptor, and assertions check each for
 * null when stored. Each get() asks all ten providers for a value, constructs a new interceptor
 * with them in the constructor's parameter order, and applies the members injector to that
 * instance before returning it. create() only forwards its arguments to the constructor. No
 * instance is cached here, so every get() builds a new interceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow;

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

public final class UndertowAsyncEntryStartInterceptor_Factory implements Factory<UndertowAsyncEntryStartInterceptor> {
  /**
   * Run against each interceptor after construction, once all constructor arguments have been set.
   */
  private final MembersInjector<UndertowAsyncEntryStartInterceptor> undertowAsyncEntryStartInterceptorMembersInjector;

  /**
   * Supplies the constructor args from which the interceptor takes its TransactionMonitor.
   */
  private final Provider<ATEPConstructorArgs> argsProvider;

  /**
   * Its value goes straight through the interceptor to the parent constructor.
   */
  private final Provider<IConfigManager> configManagerProvider;

  private final Provider<AsyncConfiguration> asyncConfigurationProvider;

  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

  private final Provider<AsyncTransactionUtil> transactionUtilProvider;

  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  /**
   * Supplies the request reflector the interceptor keeps for initializing its payload.
   */
  private final Provider<UndertowHttpRequestReflector> undertowHttpRequestReflectorProvider;

  /**
   * One value from this provider per get() is passed to the interceptor, which hands it both to
   * its parent and to its own field.
   */
  private final Provider<UndertowHttpResponseReflector> undertowHttpResponseReflectorProvider;

  /**
   * Supplies the helper the interceptor uses to read correlation and trace-context headers from
   * the request.
   */
  private final Provider<UndertowReflectorUtils> undertowReflectorUtilsProvider;

  /**
   * Supplies the configuration the interceptor checks to decide whether to read trace-context
   * headers.
   */
  private final Provider<TraceContextConfiguration> traceContextConfigurationProvider;

  public UndertowAsyncEntryStartInterceptor_Factory(
      MembersInjector<UndertowAsyncEntryStartInterceptor> undertowAsyncEntryStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<AsyncConfiguration> asyncConfigurationProvider,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<UndertowHttpRequestReflector> undertowHttpRequestReflectorProvider,
      Provider<UndertowHttpResponseReflector> undertowHttpResponseReflectorProvider,
      Provider<UndertowReflectorUtils> undertowReflectorUtilsProvider,
      Provider<TraceContextConfiguration> traceContextConfigurationProvider) {  
    // Assertions only fire when the JVM runs with them enabled. Otherwise a null provider is
    // stored silently, and the failure surfaces as a NullPointerException at the first get().
    assert undertowAsyncEntryStartInterceptorMembersInjector != null;
    this.undertowAsyncEntryStartInterceptorMembersInjector = undertowAsyncEntryStartInterceptorMembersInjector;  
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
    assert undertowHttpRequestReflectorProvider != null;
    this.undertowHttpRequestReflectorProvider = undertowHttpRequestReflectorProvider;  
    assert undertowHttpResponseReflectorProvider != null;
    this.undertowHttpResponseReflectorProvider = undertowHttpResponseReflectorProvider;  
    assert undertowReflectorUtilsProvider != null;
    this.undertowReflectorUtilsProvider = undertowReflectorUtilsProvider;  
    assert traceContextConfigurationProvider != null;
    this.traceContextConfigurationProvider = traceContextConfigurationProvider;
  }

  @Override
  public UndertowAsyncEntryStartInterceptor get() {  
    // Every provider is queried on every call, in the order of the interceptor's constructor
    // parameters. Adding a constructor parameter therefore needs a matching field, constructor
    // argument and get() argument here.
    return MembersInjectors.injectMembers(undertowAsyncEntryStartInterceptorMembersInjector, new UndertowAsyncEntryStartInterceptor(
        argsProvider.get(), configManagerProvider.get(), asyncConfigurationProvider.get(), asyncPayloadContextMapProvider.get(), transactionUtilProvider.get(), threadLocalManagerProvider.get(), undertowHttpRequestReflectorProvider.get(), undertowHttpResponseReflectorProvider.get(), undertowReflectorUtilsProvider.get(), traceContextConfigurationProvider.get()));
  }

  /**
   * Static entry point that mirrors the constructor's eleven arguments and only forwards them.
   */
  public static Factory<UndertowAsyncEntryStartInterceptor> create(
      MembersInjector<UndertowAsyncEntryStartInterceptor> undertowAsyncEntryStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<AsyncConfiguration> asyncConfigurationProvider,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<UndertowHttpRequestReflector> undertowHttpRequestReflectorProvider,
      Provider<UndertowHttpResponseReflector> undertowHttpResponseReflectorProvider,
      Provider<UndertowReflectorUtils> undertowReflectorUtilsProvider,
      Provider<TraceContextConfiguration> traceContextConfigurationProvider) {  
    return new UndertowAsyncEntryStartInterceptor_Factory(undertowAsyncEntryStartInterceptorMembersInjector, argsProvider, configManagerProvider, asyncConfigurationProvider, asyncPayloadContextMapProvider, transactionUtilProvider, threadLocalManagerProvider, undertowHttpRequestReflectorProvider, undertowHttpResponseReflectorProvider, undertowReflectorUtilsProvider, traceContextConfigurationProvider);
  }
}
