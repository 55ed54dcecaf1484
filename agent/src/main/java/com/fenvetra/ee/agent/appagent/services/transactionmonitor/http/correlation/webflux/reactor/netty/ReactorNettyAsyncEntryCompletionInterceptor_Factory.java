/*
 * Builds ReactorNettyAsyncEntryCompletionInterceptor instances for Dagger. It holds one Provider
 * per constructor argument plus a members injector. Each get() call pulls a value from every
 * provider, constructs the interceptor and passes it through member injection before returning it.
 * The factory itself can be made either through the public constructor or through the static
 * create method, which forwards the same six arguments unchanged.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ReactorNettyAsyncEntryCompletionInterceptor_Factory implements Factory<ReactorNettyAsyncEntryCompletionInterceptor> {
  /**
   * Applied after construction, so any field or method injection on the interceptor happens once
   * its constructor, and therefore the superclass constructor, has already run.
   */
  private final MembersInjector<ReactorNettyAsyncEntryCompletionInterceptor> reactorNettyAsyncEntryCompletionInterceptorMembersInjector;

  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

  private final Provider<AsyncTransactionUtil> transactionUtilProvider;

  private final Provider<ReactorNettyHttpResponseReflector> reactorNettyHttpResponseReflectorProvider;

  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  private final Provider<ReactorNettyReflectorUtils> reactorNettyReflectorUtilsProvider;

  public ReactorNettyAsyncEntryCompletionInterceptor_Factory(
      MembersInjector<ReactorNettyAsyncEntryCompletionInterceptor> reactorNettyAsyncEntryCompletionInterceptorMembersInjector,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<ReactorNettyHttpResponseReflector> reactorNettyHttpResponseReflectorProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<ReactorNettyReflectorUtils> reactorNettyReflectorUtilsProvider) {
    // Java assert statements only execute when assertions are enabled on the JVM; without them
    // each argument is stored without any null check.
    assert reactorNettyAsyncEntryCompletionInterceptorMembersInjector != null;
    this.reactorNettyAsyncEntryCompletionInterceptorMembersInjector = reactorNettyAsyncEntryCompletionInterceptorMembersInjector;
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
    assert transactionUtilProvider != null;
    this.transactionUtilProvider = transactionUtilProvider;
    assert reactorNettyHttpResponseReflectorProvider != null;
    this.reactorNettyHttpResponseReflectorProvider = reactorNettyHttpResponseReflectorProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
    assert reactorNettyReflectorUtilsProvider != null;
    this.reactorNettyReflectorUtilsProvider = reactorNettyReflectorUtilsProvider;
  }

  /**
   * Nothing is cached here: every call asks each provider again and builds a new interceptor, so
   * repeated calls return distinct objects unless the caller keeps the first result.
   */
  @Override
  public ReactorNettyAsyncEntryCompletionInterceptor get() {
    return
        MembersInjectors.injectMembers(
            reactorNettyAsyncEntryCompletionInterceptorMembersInjector,
            new ReactorNettyAsyncEntryCompletionInterceptor(
                asyncPayloadContextMapProvider.get(),
                transactionUtilProvider.get(),
                reactorNettyHttpResponseReflectorProvider.get(),
                threadLocalManagerProvider.get(),
                reactorNettyReflectorUtilsProvider.get()));
  }

  /**
   * Static entry point equivalent to calling the constructor with the same arguments in the same
   * order, typed as Factory so callers rely only on get().
   */
  public static Factory<ReactorNettyAsyncEntryCompletionInterceptor> create(
      MembersInjector<ReactorNettyAsyncEntryCompletionInterceptor> reactorNettyAsyncEntryCompletionInterceptorMembersInjector,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<ReactorNettyHttpResponseReflector> reactorNettyHttpResponseReflectorProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<ReactorNettyReflectorUtils> reactorNettyReflectorUtilsProvider) {
    return new ReactorNettyAsyncEntryCompletionInterceptor_Factory(
        reactorNettyAsyncEntryCompletionInterceptorMembersInjector,
        asyncPayloadContextMapProvider,
        transactionUtilProvider,
        reactorNettyHttpResponseReflectorProvider,
        threadLocalManagerProvider,
        reactorNettyReflectorUtilsProvider);
  }
}
