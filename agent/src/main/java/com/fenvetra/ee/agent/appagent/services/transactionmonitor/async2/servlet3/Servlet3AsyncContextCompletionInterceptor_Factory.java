/*
 * Dagger factory for Servlet3AsyncContextCompletionInterceptor. It keeps a Provider for each of
 * the two constructor arguments, plus a MembersInjector. Each get() constructs a new interceptor
 * from fresh provider values and then injects its members. create is a plain static wrapper around
 * the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

/**
 * get() builds a new object on each call, so any reuse of a single interceptor depends on how the
 * caller caches this factory's output.
 */
public final class Servlet3AsyncContextCompletionInterceptor_Factory implements Factory<Servlet3AsyncContextCompletionInterceptor> {
  private final MembersInjector<Servlet3AsyncContextCompletionInterceptor> servlet3AsyncContextCompletionInterceptorMembersInjector;

  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

  private final Provider<AsyncTransactionUtil> transactionUtilProvider;

  public Servlet3AsyncContextCompletionInterceptor_Factory(
      MembersInjector<Servlet3AsyncContextCompletionInterceptor> servlet3AsyncContextCompletionInterceptorMembersInjector,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider) {
    // Asserts only check when assertions are enabled; a null stored here would fail later, inside
    // get().
    assert servlet3AsyncContextCompletionInterceptorMembersInjector != null;
    this.servlet3AsyncContextCompletionInterceptorMembersInjector = servlet3AsyncContextCompletionInterceptorMembersInjector;
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
    assert transactionUtilProvider != null;
    this.transactionUtilProvider = transactionUtilProvider;
  }

  @Override
  public Servlet3AsyncContextCompletionInterceptor get() {
    // The payload map comes first and the transaction utility second, matching the interceptor
    // constructor. injectMembers returns the same instance after injecting it.
    return MembersInjectors.injectMembers(servlet3AsyncContextCompletionInterceptorMembersInjector, new Servlet3AsyncContextCompletionInterceptor(asyncPayloadContextMapProvider.get(), transactionUtilProvider.get()));
  }

  /**
   * Delegates straight to the constructor; argument order must match it.
   */
  public static Factory<Servlet3AsyncContextCompletionInterceptor> create(
      MembersInjector<Servlet3AsyncContextCompletionInterceptor> servlet3AsyncContextCompletionInterceptorMembersInjector,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider) {
    return new Servlet3AsyncContextCompletionInterceptor_Factory(servlet3AsyncContextCompletionInterceptorMembersInjector, asyncPayloadContextMapProvider, transactionUtilProvider);
  }
}
