/*
 * Dagger factory that builds MicronautAsyncEntryCompletionInterceptor. It holds one members
 * injector and five providers, one for each constructor dependency. Each get() call asks every
 * provider for a value, constructs a new interceptor from them, and passes that instance through
 * the members injector before returning it. The static create method simply wraps the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class MicronautAsyncEntryCompletionInterceptor_Factory
  implements Factory<MicronautAsyncEntryCompletionInterceptor>
{
  /**
   * Applied to each new instance after construction by MembersInjectors.injectMembers in get().
   */
  private final MembersInjector<MicronautAsyncEntryCompletionInterceptor>
      micronautAsyncEntryCompletionInterceptorMembersInjector;
  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;
  private final Provider<AsyncTransactionUtil> transactionUtilProvider;
  private final Provider<MicronautHttpRequestReflector> requestReflectorProvider;
  private final Provider<MicronautHttpResponseReflector> responseReflectorProvider;
  private final Provider<ThreadLocalManager> threadLocalManagerProvider;
  
  public MicronautAsyncEntryCompletionInterceptor_Factory(
      MembersInjector<MicronautAsyncEntryCompletionInterceptor>
          micronautAsyncEntryCompletionInterceptorMembersInjector,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<MicronautHttpRequestReflector> requestReflectorProvider,
      Provider<MicronautHttpResponseReflector> responseReflectorProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider)
  {
    // These asserts run only when the JVM has assertions enabled; otherwise a null provider is
    // stored and first fails when get() dereferences it.
    assert micronautAsyncEntryCompletionInterceptorMembersInjector != null;
    this.micronautAsyncEntryCompletionInterceptorMembersInjector =
        micronautAsyncEntryCompletionInterceptorMembersInjector;
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
    assert transactionUtilProvider != null;
    this.transactionUtilProvider = transactionUtilProvider;
    assert requestReflectorProvider != null;
    this.requestReflectorProvider = requestReflectorProvider;
    assert responseReflectorProvider != null;
    this.responseReflectorProvider = responseReflectorProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
  }

  @Override
  public MicronautAsyncEntryCompletionInterceptor get() {
    // A new interceptor is constructed on every call, and every provider's get() is invoked each
    // time. The argument order follows the interceptor constructor: payload map, transaction
    // utility, request reflector, response reflector, thread-local manager.
    return MembersInjectors.injectMembers(
        micronautAsyncEntryCompletionInterceptorMembersInjector,
        new MicronautAsyncEntryCompletionInterceptor(
            asyncPayloadContextMapProvider.get(),
            transactionUtilProvider.get(),
            requestReflectorProvider.get(),
            responseReflectorProvider.get(),
            threadLocalManagerProvider.get()));
  }

  /**
   * Same result as calling the constructor directly; it takes the same arguments in the same
   * order.
   */
  public static Factory<MicronautAsyncEntryCompletionInterceptor> create(
      MembersInjector<MicronautAsyncEntryCompletionInterceptor>
          micronautAsyncEntryCompletionInterceptorMembersInjector,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<MicronautHttpRequestReflector> requestReflectorProvider,
      Provider<MicronautHttpResponseReflector> responseReflectorProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider) {  
    return new MicronautAsyncEntryCompletionInterceptor_Factory(
        micronautAsyncEntryCompletionInterceptorMembersInjector,
        asyncPayloadContextMapProvider,
        transactionUtilProvider,
        requestReflectorProvider,
        responseReflectorProvider,
        threadLocalManagerProvider);
  }
}
