/*
 * Builds DispatcherServletInterceptor instances for Dagger. get takes a TraceContextConfiguration
 * from its provider, constructs a new interceptor and runs the members injector on it. The
 * constructor's null checks are assertions, which take effect only when the JVM enables them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class DispatcherServletInterceptor_Factory implements Factory<DispatcherServletInterceptor> {
  private final MembersInjector<DispatcherServletInterceptor> dispatcherServletInterceptorMembersInjector;

  private final Provider<TraceContextConfiguration> traceContextConfigurationProvider;

  public DispatcherServletInterceptor_Factory(
      MembersInjector<DispatcherServletInterceptor> dispatcherServletInterceptorMembersInjector,
      Provider<TraceContextConfiguration> traceContextConfigurationProvider) {
    assert dispatcherServletInterceptorMembersInjector != null;
    this.dispatcherServletInterceptorMembersInjector = dispatcherServletInterceptorMembersInjector;
    assert traceContextConfigurationProvider != null;
    this.traceContextConfigurationProvider = traceContextConfigurationProvider;
  }

  /**
   * Queries the provider once per get call, so each new instance receives whatever configuration
   * the provider returns at that moment.
   */
  @Override
  public DispatcherServletInterceptor get() {
    return MembersInjectors.injectMembers(
        dispatcherServletInterceptorMembersInjector,
        new DispatcherServletInterceptor(traceContextConfigurationProvider.get()));
  }

  /**
   * Static shortcut for the constructor that takes the same two arguments.
   */
  public static Factory<DispatcherServletInterceptor> create(
      MembersInjector<DispatcherServletInterceptor> dispatcherServletInterceptorMembersInjector,
      Provider<TraceContextConfiguration> traceContextConfigurationProvider) {
    return new DispatcherServletInterceptor_Factory(
        dispatcherServletInterceptorMembersInjector, traceContextConfigurationProvider);
  }
}
