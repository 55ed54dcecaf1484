/*
 * Builds MuleV41ConsumePayloadInterceptor instances for Dagger. get() takes an ATEPConstructorArgs
 * from its provider and passes it to the constructor, then hands the new object to the members
 * injector and returns what that injection yields. The static create method only forwards to the
 * constructor, so both paths end with the same two stored collaborators.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class MuleV41ConsumePayloadInterceptor_Factory implements
    Factory<MuleV41ConsumePayloadInterceptor> {
  private final MembersInjector<MuleV41ConsumePayloadInterceptor> muleV41ConsumePayloadInterceptorMembersInjector;
  private final Provider<ATEPConstructorArgs> argsProvider;

  public MuleV41ConsumePayloadInterceptor_Factory(
      MembersInjector<MuleV41ConsumePayloadInterceptor>
          muleV41ConsumePayloadInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    // These asserts only run when the JVM has assertions enabled; otherwise a null injector or
    // provider is stored as is and fails later inside get().
    assert muleV41ConsumePayloadInterceptorMembersInjector != null;
    this.muleV41ConsumePayloadInterceptorMembersInjector =
        muleV41ConsumePayloadInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
  }

  @Override
  public MuleV41ConsumePayloadInterceptor get() {
    return MembersInjectors.injectMembers(
        muleV41ConsumePayloadInterceptorMembersInjector,
        new MuleV41ConsumePayloadInterceptor(argsProvider.get()));
  }

  public static Factory<MuleV41ConsumePayloadInterceptor> create(
      MembersInjector<MuleV41ConsumePayloadInterceptor>
          muleV41ConsumePayloadInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    return new MuleV41ConsumePayloadInterceptor_Factory(
        muleV41ConsumePayloadInterceptorMembersInjector, argsProvider);
  }
}
