/*
 * Builds OkHttpV3And4ExitPointInterceptor for Dagger from one members injector and three
 * providers. Each get() call first asks the TxCorrelator, OkHttpUtils and SensitiveDataScrubber
 * providers for values, in that order. It passes them to the constructor, then sends the new
 * object through MembersInjectors.injectMembers before returning it. The static create method only
 * forwards its arguments to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class OkHttpV3And4ExitPointInterceptor_Factory implements Factory<OkHttpV3And4ExitPointInterceptor> {

  private final MembersInjector<OkHttpV3And4ExitPointInterceptor>
      okHttpV3And4ExitPointInterceptorMembersInjector;

  private final Provider<TxCorrelator> txCorrelatorProvider;

  private final Provider<OkHttpUtils> okHttpUtilsProvider;

  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public OkHttpV3And4ExitPointInterceptor_Factory(
      MembersInjector<OkHttpV3And4ExitPointInterceptor>
          okHttpV3And4ExitPointInterceptorMembersInjector,
      Provider<TxCorrelator> txCorrelatorProvider,
      Provider<OkHttpUtils> okHttpUtilsProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // These null checks run only when the JVM has assertions enabled. Without them, a null
    // argument surfaces later as a NullPointerException inside get().
    assert okHttpV3And4ExitPointInterceptorMembersInjector != null;
    this.okHttpV3And4ExitPointInterceptorMembersInjector =
        okHttpV3And4ExitPointInterceptorMembersInjector;
    assert txCorrelatorProvider != null;
    this.txCorrelatorProvider = txCorrelatorProvider;
    assert okHttpUtilsProvider != null;
    this.okHttpUtilsProvider = okHttpUtilsProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public OkHttpV3And4ExitPointInterceptor get() {
    // Member injection runs after the constructor has finished, so injected fields and methods see
    // a fully built interceptor. A new instance is made on every get() call; this class does no
    // caching.
    return MembersInjectors.injectMembers(
        okHttpV3And4ExitPointInterceptorMembersInjector,
        new OkHttpV3And4ExitPointInterceptor(
            txCorrelatorProvider.get(),
            okHttpUtilsProvider.get(),
            sensitiveDataScrubberProvider.get()));
  }

  public static Factory<OkHttpV3And4ExitPointInterceptor> create(
      MembersInjector<OkHttpV3And4ExitPointInterceptor>
          okHttpV3And4ExitPointInterceptorMembersInjector,
      Provider<TxCorrelator> txCorrelatorProvider,
      Provider<OkHttpUtils> okHttpUtilsProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new OkHttpV3And4ExitPointInterceptor_Factory(
        okHttpV3And4ExitPointInterceptorMembersInjector,
        txCorrelatorProvider,
        okHttpUtilsProvider,
        sensitiveDataScrubberProvider);
  }
}
