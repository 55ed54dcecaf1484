/*
 * Supplies MuleV41ErrorIdentificationInterceptor objects to Dagger. get() builds a new interceptor
 * from the current value of the ATEPConstructorArgs provider, runs the stored members injector
 * over it and returns the injected object. create() is a static wrapper around the constructor
 * with the same two arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v41.http.entry;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class MuleV41ErrorIdentificationInterceptor_Factory implements
    Factory<MuleV41ErrorIdentificationInterceptor> {
  private final MembersInjector<MuleV41ErrorIdentificationInterceptor>
      muleV41ErrorIdentificationInterceptorMembersInjector;
  private final Provider<ATEPConstructorArgs> argsProvider;

  public MuleV41ErrorIdentificationInterceptor_Factory(
      MembersInjector<MuleV41ErrorIdentificationInterceptor>
          muleV41ErrorIdentificationInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    // These null checks depend on assertions being enabled at JVM start; with them off, a null
    // argument is stored unchanged.
    assert muleV41ErrorIdentificationInterceptorMembersInjector != null;
    this.muleV41ErrorIdentificationInterceptorMembersInjector =
        muleV41ErrorIdentificationInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
  }

  @Override
  public MuleV41ErrorIdentificationInterceptor get() {
    // The constructor runs before member injection, so the interceptor's TransactionMonitor is
    // already set when the injector receives the object.
    return MembersInjectors.injectMembers(
        muleV41ErrorIdentificationInterceptorMembersInjector,
        new MuleV41ErrorIdentificationInterceptor(argsProvider.get()));
  }

  public static Factory<MuleV41ErrorIdentificationInterceptor> create(
      MembersInjector<MuleV41ErrorIdentificationInterceptor>
          muleV41ErrorIdentificationInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    return new MuleV41ErrorIdentificationInterceptor_Factory(
        muleV41ErrorIdentificationInterceptorMembersInjector, argsProvider);
  }
}
