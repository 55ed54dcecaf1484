/*
 * Dagger factory that builds OSBSoapExitStartInterceptor. Each get() pulls constructor arguments
 * from the provider, constructs the interceptor, and then runs the members injector on the new
 * instance before returning it. The static create method wires both dependencies into a new
 * factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class OSBSoapExitStartInterceptor_Factory implements Factory<OSBSoapExitStartInterceptor> {
  private final MembersInjector<OSBSoapExitStartInterceptor> oSBSoapExitStartInterceptorMembersInjector;
  private final Provider<ATEPConstructorArgs> argsProvider;

  public OSBSoapExitStartInterceptor_Factory(
      MembersInjector<OSBSoapExitStartInterceptor> oSBSoapExitStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    // These null checks run only when JVM assertions are enabled; otherwise a null dependency
    // fails later, when get() first uses it.
    assert oSBSoapExitStartInterceptorMembersInjector != null;
    this.oSBSoapExitStartInterceptorMembersInjector = oSBSoapExitStartInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
  }

  @Override
  public OSBSoapExitStartInterceptor get() {
    // Construction happens before member injection, so injected members are still unset while the
    // constructor runs.
    return MembersInjectors.injectMembers(
        oSBSoapExitStartInterceptorMembersInjector,
        new OSBSoapExitStartInterceptor(argsProvider.get()));
  }

  /**
   * Arguments pass straight through to the constructor in the same order.
   */
  public static Factory<OSBSoapExitStartInterceptor> create(
      MembersInjector<OSBSoapExitStartInterceptor> oSBSoapExitStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    return new OSBSoapExitStartInterceptor_Factory(
        oSBSoapExitStartInterceptorMembersInjector, argsProvider);
  }
}
