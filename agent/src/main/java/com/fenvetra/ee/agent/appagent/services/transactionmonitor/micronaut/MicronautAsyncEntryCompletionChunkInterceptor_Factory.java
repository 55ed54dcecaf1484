/*
 * Dagger factory that builds the chunk completion interceptor. It holds one provider for each
 * constructor dependency plus a members injector. Each get() call pulls a value from every
 * provider, constructs the interceptor, runs the members injector on it and returns it. The static
 * create method wraps the constructor behind the Factory interface. The null checks are asserts,
 * so they run only when assertions are enabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class MicronautAsyncEntryCompletionChunkInterceptor_Factory implements Factory<MicronautAsyncEntryCompletionChunkInterceptor> {
  /**
   * Applied to each new instance after construction; the constructor arguments come from the
   * providers below.
   */
  private final MembersInjector<MicronautAsyncEntryCompletionChunkInterceptor> micronautAsyncEntryCompletionChunkInterceptorMembersInjector;

  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

  private final Provider<AsyncTransactionUtil> transactionUtilProvider;

  private final Provider<MicronautHttpResponseReflector> responseReflectorProvider;

  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  public MicronautAsyncEntryCompletionChunkInterceptor_Factory(
      MembersInjector<MicronautAsyncEntryCompletionChunkInterceptor>
          micronautAsyncEntryCompletionChunkInterceptorMembersInjector,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<MicronautHttpResponseReflector> responseReflectorProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider) {
    // Assertions only: with them disabled, a null provider is stored and fails later when get()
    // dereferences it.
    assert micronautAsyncEntryCompletionChunkInterceptorMembersInjector != null;
    this.micronautAsyncEntryCompletionChunkInterceptorMembersInjector =
        micronautAsyncEntryCompletionChunkInterceptorMembersInjector;
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
    assert transactionUtilProvider != null;
    this.transactionUtilProvider = transactionUtilProvider;
    assert responseReflectorProvider != null;
    this.responseReflectorProvider = responseReflectorProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
  }

  @Override
  public MicronautAsyncEntryCompletionChunkInterceptor get() {
    // Providers are queried in constructor-parameter order, and a new interceptor is constructed
    // on every call; whether its dependencies are shared depends on the providers.
    return MembersInjectors.injectMembers(
        micronautAsyncEntryCompletionChunkInterceptorMembersInjector,
        new MicronautAsyncEntryCompletionChunkInterceptor(
            asyncPayloadContextMapProvider.get(),
            transactionUtilProvider.get(),
            responseReflectorProvider.get(),
            threadLocalManagerProvider.get()));
  }

  /**
   * Static entry point that matches the constructor argument for argument, for generated wiring
   * code.
   */
  public static Factory<MicronautAsyncEntryCompletionChunkInterceptor> create(
      MembersInjector<MicronautAsyncEntryCompletionChunkInterceptor>
          micronautAsyncEntryCompletionChunkInterceptorMembersInjector,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<MicronautHttpResponseReflector> responseReflectorProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider) {
    return new MicronautAsyncEntryCompletionChunkInterceptor_Factory(
        micronautAsyncEntryCompletionChunkInterceptorMembersInjector,
        asyncPayloadContextMapProvider,
        transactionUtilProvider,
        responseReflectorProvider,
        threadLocalManagerProvider);
  }
}
