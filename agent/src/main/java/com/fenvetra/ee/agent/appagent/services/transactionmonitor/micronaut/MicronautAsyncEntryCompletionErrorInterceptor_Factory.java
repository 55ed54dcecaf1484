/*
 * Dagger factory for the error completion interceptor: two providers feed its constructor, and the
 * members injector runs on each new instance in get(). The static create method wraps the
 * constructor for generated wiring code. This factory constructs a new instance on every get();
 * the class's singleton annotation is not acted on here.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class MicronautAsyncEntryCompletionErrorInterceptor_Factory implements Factory<MicronautAsyncEntryCompletionErrorInterceptor> {
  /**
   * Run on each constructed instance to fill injected members; the constructor itself takes only
   * the two provided values.
   */
  private final MembersInjector<MicronautAsyncEntryCompletionErrorInterceptor> micronautAsyncEntryCompletionErrorInterceptorMembersInjector;

  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

  private final Provider<AsyncTransactionUtil> transactionUtilProvider;

  public MicronautAsyncEntryCompletionErrorInterceptor_Factory(
      MembersInjector<MicronautAsyncEntryCompletionErrorInterceptor>
          micronautAsyncEntryCompletionErrorInterceptorMembersInjector,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider) {
    // Checks run only with assertions enabled, so a null argument may otherwise be stored
    // silently.
    assert micronautAsyncEntryCompletionErrorInterceptorMembersInjector != null;
    this.micronautAsyncEntryCompletionErrorInterceptorMembersInjector =
        micronautAsyncEntryCompletionErrorInterceptorMembersInjector;
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
    assert transactionUtilProvider != null;
    this.transactionUtilProvider = transactionUtilProvider;
  }

  @Override
  public MicronautAsyncEntryCompletionErrorInterceptor get() {
    // The constructor runs first with the two provided values, then member injection is applied to
    // the result before it is returned.
    return MembersInjectors.injectMembers(
        micronautAsyncEntryCompletionErrorInterceptorMembersInjector,
        new MicronautAsyncEntryCompletionErrorInterceptor(
            asyncPayloadContextMapProvider.get(), transactionUtilProvider.get()));
  }

  /**
   * Static entry point that matches the constructor argument for argument.
   */
  public static Factory<MicronautAsyncEntryCompletionErrorInterceptor> create(
      MembersInjector<MicronautAsyncEntryCompletionErrorInterceptor>
          micronautAsyncEntryCompletionErrorInterceptorMembersInjector,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider) {
    return new MicronautAsyncEntryCompletionErrorInterceptor_Factory(
        micronautAsyncEntryCompletionErrorInterceptorMembersInjector,
        asyncPayloadContextMapProvider,
        transactionUtilProvider);
  }
}
