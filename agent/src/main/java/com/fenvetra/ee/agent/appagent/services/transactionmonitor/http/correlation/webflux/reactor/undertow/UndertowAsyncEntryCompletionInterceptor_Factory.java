/*
 * Supplies UndertowAsyncEntryCompletionInterceptor instances for Dagger. The constructor stores a
 * MembersInjector plus one Provider for each of the interceptor's five constructor arguments.
 * get() asks every provider for a value, builds a new interceptor from them in
 * constructor-parameter order, and runs member injection on it before returning. create() is a
 * static shortcut to the same constructor. Nothing here caches an instance, so each get() call
 * builds a fresh one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class UndertowAsyncEntryCompletionInterceptor_Factory implements Factory<UndertowAsyncEntryCompletionInterceptor> {
  /**
   * Applied to each new interceptor only after its constructor has already run, so injected
   * members are set last.
   */
  private final MembersInjector<UndertowAsyncEntryCompletionInterceptor> undertowAsyncEntryCompletionInterceptorMembersInjector;

  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

  private final Provider<AsyncTransactionUtil> transactionUtilProvider;

  private final Provider<UndertowHttpResponseReflector> undertowHttpResponseReflectorProvider;

  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  private final Provider<UndertowReflectorUtils> undertowReflectorUtilsProvider;

  public UndertowAsyncEntryCompletionInterceptor_Factory(
      MembersInjector<UndertowAsyncEntryCompletionInterceptor> undertowAsyncEntryCompletionInterceptorMembersInjector,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<UndertowHttpResponseReflector> undertowHttpResponseReflectorProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<UndertowReflectorUtils> undertowReflectorUtilsProvider) {  
    // These null checks only run when the JVM has assertions enabled. With them off, a null
    // provider is stored and fails only when get() dereferences it.
    assert undertowAsyncEntryCompletionInterceptorMembersInjector != null;
    this.undertowAsyncEntryCompletionInterceptorMembersInjector = undertowAsyncEntryCompletionInterceptorMembersInjector;  
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;  
    assert transactionUtilProvider != null;
    this.transactionUtilProvider = transactionUtilProvider;  
    assert undertowHttpResponseReflectorProvider != null;
    this.undertowHttpResponseReflectorProvider = undertowHttpResponseReflectorProvider;  
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;  
    assert undertowReflectorUtilsProvider != null;
    this.undertowReflectorUtilsProvider = undertowReflectorUtilsProvider;
  }

  @Override
  public UndertowAsyncEntryCompletionInterceptor get() {  
    // Every provider is queried on every call, so a provider that hands out new objects gives each
    // interceptor its own dependencies. The values are passed in the order the interceptor's
    // constructor declares its parameters.
    return MembersInjectors.injectMembers(undertowAsyncEntryCompletionInterceptorMembersInjector, new UndertowAsyncEntryCompletionInterceptor(
        asyncPayloadContextMapProvider.get(), transactionUtilProvider.get(), undertowHttpResponseReflectorProvider.get(), threadLocalManagerProvider.get(), undertowReflectorUtilsProvider.get()));
  }

  /**
   * Takes the same six arguments as the constructor and only forwards them, so the same null
   * assertions apply.
   */
  public static Factory<UndertowAsyncEntryCompletionInterceptor> create(
      MembersInjector<UndertowAsyncEntryCompletionInterceptor> undertowAsyncEntryCompletionInterceptorMembersInjector,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<UndertowHttpResponseReflector> undertowHttpResponseReflectorProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<UndertowReflectorUtils> undertowReflectorUtilsProvider) {  
    return new UndertowAsyncEntryCompletionInterceptor_Factory(undertowAsyncEntryCompletionInterceptorMembersInjector, asyncPayloadContextMapProvider, transactionUtilProvider, undertowHttpResponseReflectorProvider, threadLocalManagerProvider, undertowReflectorUtilsProvider);
  }
}
