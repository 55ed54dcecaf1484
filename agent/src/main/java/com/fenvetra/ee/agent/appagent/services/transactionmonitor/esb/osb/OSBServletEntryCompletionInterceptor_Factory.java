/*
 * Creates OSBServletEntryCompletionInterceptor instances for Dagger. Each get() pulls the two
 * constructor dependencies from their providers, builds the interceptor, then applies the members
 * injector to it. The factory holds no instance and caches nothing, so any single-instance
 * behaviour comes from how it is bound, not from here.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class OSBServletEntryCompletionInterceptor_Factory implements
        Factory<OSBServletEntryCompletionInterceptor> {
  private final MembersInjector<OSBServletEntryCompletionInterceptor>
        oSBServletEntryCompletionInterceptorMembersInjector;
  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;
  private final Provider<AsyncTransactionUtil> transactionUtilProvider;

  public OSBServletEntryCompletionInterceptor_Factory(
      MembersInjector<OSBServletEntryCompletionInterceptor>
          oSBServletEntryCompletionInterceptorMembersInjector,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider) {
    // These checks run only when assertions are enabled. Otherwise a null argument is stored and
    // fails only later, at the first get().
    assert oSBServletEntryCompletionInterceptorMembersInjector != null;
    this.oSBServletEntryCompletionInterceptorMembersInjector =
        oSBServletEntryCompletionInterceptorMembersInjector;
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
    assert transactionUtilProvider != null;
    this.transactionUtilProvider = transactionUtilProvider;
  }

  /**
   * Each call asks both providers for fresh values and returns a new interceptor. The returned
   * instance has already passed through the members injector.
   */
  @Override
  public OSBServletEntryCompletionInterceptor get() {
    return MembersInjectors.injectMembers(
        oSBServletEntryCompletionInterceptorMembersInjector,
        new OSBServletEntryCompletionInterceptor(
            asyncPayloadContextMapProvider.get(), transactionUtilProvider.get()));
  }

  /**
   * Static entry point that only forwards its three arguments to the constructor. It returns the
   * instance as the Factory interface type.
   */
  public static Factory<OSBServletEntryCompletionInterceptor> create(
      MembersInjector<OSBServletEntryCompletionInterceptor>
          oSBServletEntryCompletionInterceptorMembersInjector,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider) {
    return new OSBServletEntryCompletionInterceptor_Factory(
        oSBServletEntryCompletionInterceptorMembersInjector, asyncPayloadContextMapProvider,
            transactionUtilProvider);
  }
}
