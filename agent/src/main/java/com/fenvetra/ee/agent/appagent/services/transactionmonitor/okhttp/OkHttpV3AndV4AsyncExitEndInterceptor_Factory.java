/*
 * Builds OkHttpV3AndV4AsyncExitEndInterceptor for Dagger from one members injector and five
 * providers. On each get() call it reads the providers in a fixed order: constructor args,
 * registration-info registry, ADD registrar, OkHttpUtils, then the scrubber. It passes those
 * values to the constructor and runs member injection on the result before returning it. Because
 * the constructor reads the registration info and the transaction monitor right away, both come
 * from the provider values current at that get() call. The static create method only forwards its
 * arguments to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class OkHttpV3AndV4AsyncExitEndInterceptor_Factory
    implements Factory<OkHttpV3AndV4AsyncExitEndInterceptor> {

  private final MembersInjector<OkHttpV3AndV4AsyncExitEndInterceptor>
      okHttpV3AndV4AsyncExitEndInterceptorMembersInjector;

  private final Provider<AFTEPConstructorArgs> argsProvider;

  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;

  private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;

  private final Provider<OkHttpUtils> okHttpUtilsProvider;

  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public OkHttpV3AndV4AsyncExitEndInterceptor_Factory(
      MembersInjector<OkHttpV3AndV4AsyncExitEndInterceptor>
          okHttpV3AndV4AsyncExitEndInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<OkHttpUtils> okHttpUtilsProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // These null checks take effect only when assertions are enabled. Otherwise a null provider
    // fails with a NullPointerException when get() calls it.
    assert okHttpV3AndV4AsyncExitEndInterceptorMembersInjector != null;
    this.okHttpV3AndV4AsyncExitEndInterceptorMembersInjector =
        okHttpV3AndV4AsyncExitEndInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert asyncExitADDRegInfoRegistryProvider != null;
    this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
    assert exitADDRegistrarProvider != null;
    this.exitADDRegistrarProvider = exitADDRegistrarProvider;
    assert okHttpUtilsProvider != null;
    this.okHttpUtilsProvider = okHttpUtilsProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public OkHttpV3AndV4AsyncExitEndInterceptor get() {
    // Each call builds a new interceptor. Member injection comes after construction, so it runs on
    // an object whose constructor has already set the final fields.
    return MembersInjectors.injectMembers(
        okHttpV3AndV4AsyncExitEndInterceptorMembersInjector,
        new OkHttpV3AndV4AsyncExitEndInterceptor(
            argsProvider.get(),
            asyncExitADDRegInfoRegistryProvider.get(),
            exitADDRegistrarProvider.get(),
            okHttpUtilsProvider.get(),
            sensitiveDataScrubberProvider.get()));
  }

  /**
   * Equivalent to calling the constructor directly, exposed as a static method typed to the
   * Factory interface.
   */
  public static Factory<OkHttpV3AndV4AsyncExitEndInterceptor> create(
      MembersInjector<OkHttpV3AndV4AsyncExitEndInterceptor>
          okHttpV3AndV4AsyncExitEndInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<OkHttpUtils> okHttpUtilsProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new OkHttpV3AndV4AsyncExitEndInterceptor_Factory(
        okHttpV3AndV4AsyncExitEndInterceptorMembersInjector,
        argsProvider,
        asyncExitADDRegInfoRegistryProvider,
        exitADDRegistrarProvider,
        okHttpUtilsProvider,
        sensitiveDataScrubberProvider);
  }
}
