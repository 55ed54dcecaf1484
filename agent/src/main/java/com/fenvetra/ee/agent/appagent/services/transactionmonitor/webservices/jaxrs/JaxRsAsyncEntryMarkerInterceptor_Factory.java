/*
 * Builds JaxRsAsyncEntryMarkerInterceptor objects for Dagger from one members injector and four
 * providers. Each get() call pulls a value from each provider and passes them to the constructor
 * in the order of its parameters. It then runs the members injector on the result before handing
 * it back. The factory holds no cache of its own, so every get() call constructs a new object, and
 * create only forwards to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class JaxRsAsyncEntryMarkerInterceptor_Factory implements Factory<JaxRsAsyncEntryMarkerInterceptor> {
  private final MembersInjector<JaxRsAsyncEntryMarkerInterceptor> jaxRsAsyncEntryMarkerInterceptorMembersInjector;

  private final Provider<AsyncConfiguration> asyncConfigurationProvider;

  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

  private final Provider<AsyncTransactionUtil> transactionUtilProvider;

  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  public JaxRsAsyncEntryMarkerInterceptor_Factory(
      MembersInjector<JaxRsAsyncEntryMarkerInterceptor> jaxRsAsyncEntryMarkerInterceptorMembersInjector,
      Provider<AsyncConfiguration> asyncConfigurationProvider,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider) {
    // These asserts guard the fields only when assertions are enabled with -ea. Without them a
    // null provider is accepted here and only fails once get() uses it.
    assert jaxRsAsyncEntryMarkerInterceptorMembersInjector != null;
    this.jaxRsAsyncEntryMarkerInterceptorMembersInjector = jaxRsAsyncEntryMarkerInterceptorMembersInjector;
    assert asyncConfigurationProvider != null;
    this.asyncConfigurationProvider = asyncConfigurationProvider;
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
    assert transactionUtilProvider != null;
    this.transactionUtilProvider = transactionUtilProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
  }

  @Override
  public JaxRsAsyncEntryMarkerInterceptor get() {
    // Arguments are evaluated left to right, so the providers are asked in this order:
    // configuration, payload map, transaction util, thread-local manager. Members are injected
    // after the constructor has run.
    return MembersInjectors.injectMembers(
        jaxRsAsyncEntryMarkerInterceptorMembersInjector,
        new JaxRsAsyncEntryMarkerInterceptor(
            asyncConfigurationProvider.get(),
            asyncPayloadContextMapProvider.get(),
            transactionUtilProvider.get(),
            threadLocalManagerProvider.get()));
  }

  /**
   * Static entry point that wires the same five dependencies as the constructor, returned as the
   * Factory interface type.
   */
  public static Factory<JaxRsAsyncEntryMarkerInterceptor> create(
      MembersInjector<JaxRsAsyncEntryMarkerInterceptor> jaxRsAsyncEntryMarkerInterceptorMembersInjector,
      Provider<AsyncConfiguration> asyncConfigurationProvider,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider) {
    return new JaxRsAsyncEntryMarkerInterceptor_Factory(
        jaxRsAsyncEntryMarkerInterceptorMembersInjector,
        asyncConfigurationProvider,
        asyncPayloadContextMapProvider,
        transactionUtilProvider,
        threadLocalManagerProvider);
  }
}
