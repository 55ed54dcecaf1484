/*
 * Dagger factory for HTTPGetInputStreamInterceptor. Each get call takes one instance from each of
 * the four providers and runs the constructor. The new object then goes through the members
 * injector, so any field or method injection happens after construction. The static create method
 * is an alternative to calling the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic.WeblogicIntrospector;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class HTTPGetInputStreamInterceptor_Factory implements
    Factory<HTTPGetInputStreamInterceptor> {
  /**
   * Applied to each newly constructed interceptor, and the injected object is what get returns.
   */
  private final MembersInjector<HTTPGetInputStreamInterceptor> hTTPGetInputStreamInterceptorMembersInjector;

  private final Provider<AFTEPConstructorArgs> argsProvider;

  private final Provider<HTTPGetInputStreamConfiguration> configurationProvider;

  private final Provider<WeblogicIntrospector> weblogicIntrospectorProvider;

  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public HTTPGetInputStreamInterceptor_Factory(
      MembersInjector<HTTPGetInputStreamInterceptor> hTTPGetInputStreamInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<HTTPGetInputStreamConfiguration> configurationProvider,
      Provider<WeblogicIntrospector> weblogicIntrospectorProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // These asserts reject nulls only when JVM assertions are enabled. Without them, a null
    // provider shows up only when get is called.
    assert hTTPGetInputStreamInterceptorMembersInjector != null;
    this.hTTPGetInputStreamInterceptorMembersInjector =
        hTTPGetInputStreamInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert configurationProvider != null;
    this.configurationProvider = configurationProvider;
    assert weblogicIntrospectorProvider != null;
    this.weblogicIntrospectorProvider = weblogicIntrospectorProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public HTTPGetInputStreamInterceptor get() {
    // Providers are read in the constructor's parameter order. The factory keeps no instance, so
    // each get call builds a new interceptor.
    return MembersInjectors.injectMembers(
        hTTPGetInputStreamInterceptorMembersInjector,
        new HTTPGetInputStreamInterceptor(
            argsProvider.get(),
            configurationProvider.get(),
            weblogicIntrospectorProvider.get(),
            sensitiveDataScrubberProvider.get()));
  }

  public static Factory<HTTPGetInputStreamInterceptor> create(
      MembersInjector<HTTPGetInputStreamInterceptor> hTTPGetInputStreamInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<HTTPGetInputStreamConfiguration> configurationProvider,
      Provider<WeblogicIntrospector> weblogicIntrospectorProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new HTTPGetInputStreamInterceptor_Factory(
        hTTPGetInputStreamInterceptorMembersInjector,
        argsProvider,
        configurationProvider,
        weblogicIntrospectorProvider,
        sensitiveDataScrubberProvider);
  }
}
