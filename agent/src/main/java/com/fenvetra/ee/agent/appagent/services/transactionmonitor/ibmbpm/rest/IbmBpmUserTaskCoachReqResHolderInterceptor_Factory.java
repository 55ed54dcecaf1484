/*
 * Dagger factory that builds the Coach request/response holder interceptor. get() resolves the
 * holder from its provider, passes it to the constructor, then applies the members injector to the
 * new instance and returns it. create() is the static entry point that wires the two collaborators
 * into a factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class IbmBpmUserTaskCoachReqResHolderInterceptor_Factory
    implements Factory<IbmBpmUserTaskCoachReqResHolderInterceptor> {
  /**
   * Applied after construction to inject any fields or methods on the new instance.
   */
  private final MembersInjector<IbmBpmUserTaskCoachReqResHolderInterceptor>
      ibmBpmUserTaskCoachReqResHolderInterceptorMembersInjector;
  private final Provider<IbmBpmUserTaskThreadLocalHolder> threadUtilProvider;

  public IbmBpmUserTaskCoachReqResHolderInterceptor_Factory(
      MembersInjector<IbmBpmUserTaskCoachReqResHolderInterceptor>
          ibmBpmUserTaskCoachReqResHolderInterceptorMembersInjector,
      Provider<IbmBpmUserTaskThreadLocalHolder> threadUtilProvider) {
    // These checks run only when Java assertions are enabled; otherwise a null argument is stored
    // as is.
    assert ibmBpmUserTaskCoachReqResHolderInterceptorMembersInjector != null;
    this.ibmBpmUserTaskCoachReqResHolderInterceptorMembersInjector =
        ibmBpmUserTaskCoachReqResHolderInterceptorMembersInjector;
    assert threadUtilProvider != null;
    this.threadUtilProvider = threadUtilProvider;
  }

  @Override
  public IbmBpmUserTaskCoachReqResHolderInterceptor get() {
    // Each call to get() asks the provider again and constructs a new interceptor.
    return MembersInjectors.injectMembers(
        ibmBpmUserTaskCoachReqResHolderInterceptorMembersInjector,
        new IbmBpmUserTaskCoachReqResHolderInterceptor(threadUtilProvider.get()));
  }

  public static Factory<IbmBpmUserTaskCoachReqResHolderInterceptor> create(
      MembersInjector<IbmBpmUserTaskCoachReqResHolderInterceptor>
          ibmBpmUserTaskCoachReqResHolderInterceptorMembersInjector,
      Provider<IbmBpmUserTaskThreadLocalHolder> threadUtilProvider) {
    return new IbmBpmUserTaskCoachReqResHolderInterceptor_Factory(
        ibmBpmUserTaskCoachReqResHolderInterceptorMembersInjector, threadUtilProvider);
  }
}
