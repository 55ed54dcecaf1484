/*
 * Dagger factory that builds OkHttpResponseTimeInterceptor from three providers and then runs a
 * members injector on the new instance. Each get call asks every provider for a fresh value and
 * returns a new interceptor; this class caches nothing itself.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class OkHttpResponseTimeInterceptor_Factory
  implements Factory<OkHttpResponseTimeInterceptor>
{
  private final MembersInjector<OkHttpResponseTimeInterceptor> okHttpResponseTimeInterceptorMembersInjector;
  private final Provider<AFTEPConstructorArgs> constructorArgsProvider;
  private final Provider<OkHttpUtils> okHttpUtilsProvider;
  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public OkHttpResponseTimeInterceptor_Factory(MembersInjector<OkHttpResponseTimeInterceptor> okHttpResponseTimeInterceptorMembersInjector, Provider<AFTEPConstructorArgs> constructorArgsProvider, Provider<OkHttpUtils> okHttpUtilsProvider, Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // These asserts reject null inputs only when the JVM runs with assertions enabled; otherwise a
    // null provider fails later, in get.
    assert (okHttpResponseTimeInterceptorMembersInjector != null);
    this.okHttpResponseTimeInterceptorMembersInjector = okHttpResponseTimeInterceptorMembersInjector;
    assert (constructorArgsProvider != null);
    this.constructorArgsProvider = constructorArgsProvider;
    assert (okHttpUtilsProvider != null);
    this.okHttpUtilsProvider = okHttpUtilsProvider;
    assert (sensitiveDataScrubberProvider != null);
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  public OkHttpResponseTimeInterceptor get() {
    // Constructor injection comes first, then member injection on the finished object; the
    // provider values are fetched in constructor-argument order.
    return MembersInjectors.injectMembers(this.okHttpResponseTimeInterceptorMembersInjector, new OkHttpResponseTimeInterceptor(this.constructorArgsProvider.get(), this.okHttpUtilsProvider.get(), this.sensitiveDataScrubberProvider.get()));
  }

  /**
   * Static entry point that does the same as calling the constructor with these four arguments.
   */
  public static Factory<OkHttpResponseTimeInterceptor> create(MembersInjector<OkHttpResponseTimeInterceptor> okHttpResponseTimeInterceptorMembersInjector, Provider<AFTEPConstructorArgs> constructorArgsProvider, Provider<OkHttpUtils> okHttpUtilsProvider, Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider)
  {
    return new OkHttpResponseTimeInterceptor_Factory(okHttpResponseTimeInterceptorMembersInjector, constructorArgsProvider, okHttpUtilsProvider, sensitiveDataScrubberProvider);
  }
}
