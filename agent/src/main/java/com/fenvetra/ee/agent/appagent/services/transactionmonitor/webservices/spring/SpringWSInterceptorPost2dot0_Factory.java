/*
 * Dagger factory that builds a SpringWSInterceptorPost2dot0 from two providers and then applies
 * the members injector to it. Each get call fetches values from both providers and passes the
 * constructor arguments and the correlation utility to the constructor. It returns the instance
 * that MembersInjectors.injectMembers hands back, so any member injection happens after
 * construction. create is a static shortcut to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class SpringWSInterceptorPost2dot0_Factory implements Factory<SpringWSInterceptorPost2dot0> {
  private final MembersInjector<SpringWSInterceptorPost2dot0> springWSInterceptorPost2dot0MembersInjector;
  private final Provider<ATEPConstructorArgs> argsProvider;
  private final Provider<SpringWSCorrelationUtil> springWSCorrelationUtilProvider;

  public SpringWSInterceptorPost2dot0_Factory(
      MembersInjector<SpringWSInterceptorPost2dot0> springWSInterceptorPost2dot0MembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<SpringWSCorrelationUtil> springWSCorrelationUtilProvider) {
    // These asserts reject null arguments only when Java assertions are enabled. Without them, a
    // null is stored and surfaces only when get dereferences it.
    assert springWSInterceptorPost2dot0MembersInjector != null;
    this.springWSInterceptorPost2dot0MembersInjector = springWSInterceptorPost2dot0MembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert springWSCorrelationUtilProvider != null;
    this.springWSCorrelationUtilProvider = springWSCorrelationUtilProvider;
  }

  @Override
  public SpringWSInterceptorPost2dot0 get() {
    return MembersInjectors.injectMembers(
        springWSInterceptorPost2dot0MembersInjector,
        new SpringWSInterceptorPost2dot0(argsProvider.get(), springWSCorrelationUtilProvider.get()));
  }

  public static Factory<SpringWSInterceptorPost2dot0> create(
      MembersInjector<SpringWSInterceptorPost2dot0> springWSInterceptorPost2dot0MembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<SpringWSCorrelationUtil> springWSCorrelationUtilProvider) {
    return new SpringWSInterceptorPost2dot0_Factory(
        springWSInterceptorPost2dot0MembersInjector,
        argsProvider,
        springWSCorrelationUtilProvider);
  }
}
