/*
 * Dagger factory that builds a new SpringRESTClientInterceptor on each get call. Each call pulls
 * fresh constructor arguments from the two providers and constructs the interceptor through its
 * injectable constructor. It then hands the instance to the members injector for any field or
 * method injection before returning it. Sharing a single instance under @Singleton is left to the
 * component that uses this factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class SpringRESTClientInterceptor_Factory implements Factory<SpringRESTClientInterceptor> {
  private final MembersInjector<SpringRESTClientInterceptor> springRESTClientInterceptorMembersInjector;
  private final Provider<AFTEPConstructorArgs> argsProvider;
  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public SpringRESTClientInterceptor_Factory(
      MembersInjector<SpringRESTClientInterceptor> springRESTClientInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // These asserts reject null arguments only when assertions are enabled; otherwise a null shows
    // up later as a NullPointerException in get.
    assert springRESTClientInterceptorMembersInjector != null;
    this.springRESTClientInterceptorMembersInjector = springRESTClientInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public SpringRESTClientInterceptor get() {
    // Construction comes first and member injection second, so injected members are set only after
    // the constructor has run.
    return MembersInjectors.injectMembers(
        springRESTClientInterceptorMembersInjector,
        new SpringRESTClientInterceptor(
            argsProvider.get(), sensitiveDataScrubberProvider.get()));
  }

  /**
   * Static entry point that takes the same arguments as the constructor.
   */
  public static Factory<SpringRESTClientInterceptor> create(
      MembersInjector<SpringRESTClientInterceptor> springRESTClientInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new SpringRESTClientInterceptor_Factory(
        springRESTClientInterceptorMembersInjector, argsProvider, sensitiveDataScrubberProvider);
  }
}
