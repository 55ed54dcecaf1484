/*
 * Creates OSBServletEntryMarkerInterceptor instances for Dagger. It stores a members injector and
 * four providers, one for each constructor parameter. Each get() asks every provider for a value
 * and passes the values to the constructor in the same order: configuration, payload map,
 * transaction util, then thread-local manager. It then applies the members injector. No instance
 * is kept between calls.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class OSBServletEntryMarkerInterceptor_Factory implements
        Factory<OSBServletEntryMarkerInterceptor> {
  /**
   * Applied to every new interceptor after construction, so any injected fields or methods are set
   * before get() returns.
   */
  private final MembersInjector<OSBServletEntryMarkerInterceptor>
        oSBServletEntryMarkerInterceptorMembersInjector;
  private final Provider<AsyncConfiguration> asyncConfigurationProvider;
  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;
  private final Provider<AsyncTransactionUtil> transactionUtilProvider;
  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  public OSBServletEntryMarkerInterceptor_Factory(
      MembersInjector<OSBServletEntryMarkerInterceptor>
          oSBServletEntryMarkerInterceptorMembersInjector,
      Provider<AsyncConfiguration> asyncConfigurationProvider,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider) {
    // These checks run only when assertions are enabled. Without them a null is stored silently
    // and fails only at the first get().
    assert oSBServletEntryMarkerInterceptorMembersInjector != null;
    this.oSBServletEntryMarkerInterceptorMembersInjector =
        oSBServletEntryMarkerInterceptorMembersInjector;
    assert asyncConfigurationProvider != null;
    this.asyncConfigurationProvider = asyncConfigurationProvider;
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
    assert transactionUtilProvider != null;
    this.transactionUtilProvider = transactionUtilProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
  }

  /**
   * Always builds a new interceptor. The argument order must match the constructor's parameter
   * order, because a swap between providers of the same type would not be caught.
   */
  @Override
  public OSBServletEntryMarkerInterceptor get() {
    return MembersInjectors.injectMembers(
        oSBServletEntryMarkerInterceptorMembersInjector,
        new OSBServletEntryMarkerInterceptor(
            asyncConfigurationProvider.get(),
            asyncPayloadContextMapProvider.get(),
            transactionUtilProvider.get(),
            threadLocalManagerProvider.get()));
  }

  /**
   * Static entry point that passes the members injector and the four providers unchanged to the
   * constructor.
   */
  public static Factory<OSBServletEntryMarkerInterceptor> create(
      MembersInjector<OSBServletEntryMarkerInterceptor>
          oSBServletEntryMarkerInterceptorMembersInjector,
      Provider<AsyncConfiguration> asyncConfigurationProvider,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider) {
    return new OSBServletEntryMarkerInterceptor_Factory(
        oSBServletEntryMarkerInterceptorMembersInjector,
        asyncConfigurationProvider,
        asyncPayloadContextMapProvider,
        transactionUtilProvider,
        threadLocalManagerProvider);
  }
}
