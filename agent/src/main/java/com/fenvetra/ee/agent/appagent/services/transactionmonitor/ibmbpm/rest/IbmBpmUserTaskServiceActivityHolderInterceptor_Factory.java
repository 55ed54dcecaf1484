/*
 * Dagger factory for IbmBpmUserTaskServiceActivityHolderInterceptor. It keeps a provider for the
 * thread-local holder and one for IbmBpmUtils. Each get() builds a new interceptor from their
 * current values and then applies the members injector to it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmUtils;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class IbmBpmUserTaskServiceActivityHolderInterceptor_Factory
    implements Factory<IbmBpmUserTaskServiceActivityHolderInterceptor> {
  private final MembersInjector<IbmBpmUserTaskServiceActivityHolderInterceptor>
      ibmBpmUserTaskServiceActivityHolderInterceptorMembersInjector;

  /**
   * Named after the interceptor's constructor parameter threadUtil. It supplies the
   * IbmBpmUserTaskThreadLocalHolder that the interceptor reads the mark and activity id from and
   * writes the activity name into.
   */
  private final Provider<IbmBpmUserTaskThreadLocalHolder> threadUtilProvider;

  private final Provider<IbmBpmUtils> ibmBpmUtilsProvider;

  public IbmBpmUserTaskServiceActivityHolderInterceptor_Factory(
      MembersInjector<IbmBpmUserTaskServiceActivityHolderInterceptor>
          ibmBpmUserTaskServiceActivityHolderInterceptorMembersInjector,
      Provider<IbmBpmUserTaskThreadLocalHolder> threadUtilProvider,
      Provider<IbmBpmUtils> ibmBpmUtilsProvider) {
    // Each assert is checked only when JVM assertions are enabled. Otherwise null values are
    // stored without complaint.
    assert ibmBpmUserTaskServiceActivityHolderInterceptorMembersInjector != null;
    this.ibmBpmUserTaskServiceActivityHolderInterceptorMembersInjector =
        ibmBpmUserTaskServiceActivityHolderInterceptorMembersInjector;
    assert threadUtilProvider != null;
    this.threadUtilProvider = threadUtilProvider;
    assert ibmBpmUtilsProvider != null;
    this.ibmBpmUtilsProvider = ibmBpmUtilsProvider;
  }

  @Override
  public IbmBpmUserTaskServiceActivityHolderInterceptor get() {
    // The constructor runs first and member injection second, on the same new instance, and that
    // instance is what get() returns.
    return MembersInjectors.injectMembers(
        ibmBpmUserTaskServiceActivityHolderInterceptorMembersInjector,
        new IbmBpmUserTaskServiceActivityHolderInterceptor(
            threadUtilProvider.get(), ibmBpmUtilsProvider.get()));
  }

  /**
   * Static entry point equivalent to the constructor, typed as Factory.
   */
  public static Factory<IbmBpmUserTaskServiceActivityHolderInterceptor> create(
      MembersInjector<IbmBpmUserTaskServiceActivityHolderInterceptor>
          ibmBpmUserTaskServiceActivityHolderInterceptorMembersInjector,
      Provider<IbmBpmUserTaskThreadLocalHolder> threadUtilProvider,
      Provider<IbmBpmUtils> ibmBpmUtilsProvider) {
    return new IbmBpmUserTaskServiceActivityHolderInterceptor_Factory(
        ibmBpmUserTaskServiceActivityHolderInterceptorMembersInjector,
        threadUtilProvider,
        ibmBpmUtilsProvider);
  }
}
