/*
 * Dagger factory that builds `SprayEntryCompletionInterceptor` from providers of its two
 * constructor dependencies and then runs a members injector on the result. `create` is the static
 * entry point that wires the three collaborators into a new factory. Each call to `get` produces a
 * fresh interceptor; this factory keeps no cached instance, so any singleton scoping must be
 * applied by the caller.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class SprayEntryCompletionInterceptor_Factory implements Factory<SprayEntryCompletionInterceptor> {
  private final MembersInjector<SprayEntryCompletionInterceptor> sprayEntryCompletionInterceptorMembersInjector;

  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

  private final Provider<AsyncTransactionUtil> transactionUtilProvider;

  public SprayEntryCompletionInterceptor_Factory(
      MembersInjector<SprayEntryCompletionInterceptor> sprayEntryCompletionInterceptorMembersInjector,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider) {
    // These null checks run only when the JVM has assertions enabled; otherwise a null argument is
    // stored without error.
    assert sprayEntryCompletionInterceptorMembersInjector != null;
    this.sprayEntryCompletionInterceptorMembersInjector = sprayEntryCompletionInterceptorMembersInjector;
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
    assert transactionUtilProvider != null;
    this.transactionUtilProvider = transactionUtilProvider;
  }

  @Override
  public SprayEntryCompletionInterceptor get() {
    // Takes fresh values from both providers, constructs the interceptor, then applies member
    // injection to the new object and returns it.
    return MembersInjectors.injectMembers(
        sprayEntryCompletionInterceptorMembersInjector,
        new SprayEntryCompletionInterceptor(
            asyncPayloadContextMapProvider.get(), transactionUtilProvider.get()));
  }

  /**
   * Just forwards its arguments to the constructor; it exists so generated wiring can build the
   * factory with one call.
   */
  public static Factory<SprayEntryCompletionInterceptor> create(
      MembersInjector<SprayEntryCompletionInterceptor> sprayEntryCompletionInterceptorMembersInjector,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider) {
    return new SprayEntryCompletionInterceptor_Factory(
        sprayEntryCompletionInterceptorMembersInjector,
        asyncPayloadContextMapProvider,
        transactionUtilProvider);
  }
}
