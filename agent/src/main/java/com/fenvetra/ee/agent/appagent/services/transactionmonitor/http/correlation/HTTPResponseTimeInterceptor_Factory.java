/*
 * Lets Dagger build HTTPResponseTimeInterceptor instances on demand: create or the constructor
 * keeps one members injector and two providers, and each get call asks both providers for a value,
 * passes them to the interceptor's constructor and only then runs the members injector on the new
 * object before returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

/**
 * Builds an HTTPResponseTimeInterceptor from the exit point args and scrubber providers, then applies members injection.
 */
public final class HTTPResponseTimeInterceptor_Factory implements Factory<HTTPResponseTimeInterceptor> {
  private final MembersInjector<HTTPResponseTimeInterceptor> hTTPResponseTimeInterceptorMembersInjector;
  private final Provider<AFTEPConstructorArgs> argsProvider;
  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public HTTPResponseTimeInterceptor_Factory(MembersInjector<HTTPResponseTimeInterceptor> hTTPResponseTimeInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // These asserts run only when the JVM has assertions enabled; without them a null argument is
    // stored here and the failure shows up only later, when get is called.
    assert hTTPResponseTimeInterceptorMembersInjector != null;
    this.hTTPResponseTimeInterceptorMembersInjector = hTTPResponseTimeInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public HTTPResponseTimeInterceptor get() {
    // A new interceptor is built on every call, and members are injected after the constructor
    // returns, so the constructor cannot rely on injected fields or methods.
    return MembersInjectors.injectMembers(hTTPResponseTimeInterceptorMembersInjector, new HTTPResponseTimeInterceptor(argsProvider.get(), sensitiveDataScrubberProvider.get()));
  }

  public static Factory<HTTPResponseTimeInterceptor> create(MembersInjector<HTTPResponseTimeInterceptor> hTTPResponseTimeInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new HTTPResponseTimeInterceptor_Factory(hTTPResponseTimeInterceptorMembersInjector, argsProvider, sensitiveDataScrubberProvider);
  }
}
