/*
 * Constructs WSO2HttpExitStartInterceptor objects for dependency injection from four providers and
 * a members injector. get() takes one value from each provider and calls the constructor with them
 * in order: constructor args, request reflector, Netty utils, reflector utils. It then runs the
 * members injector on the result. No instance is kept, so every get() yields a new object, and
 * single-instance scoping must come from outside this factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4HttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Utils;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class WSO2HttpExitStartInterceptor_Factory
    implements Factory<WSO2HttpExitStartInterceptor> {
  /**
   * Runs after construction to fill any members that are injected outside the constructor.
   */
  private final MembersInjector<WSO2HttpExitStartInterceptor>
      wSO2HttpExitStartInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<NettyV4HttpRequestReflector> nettyV4HttpRequestReflectorProvider;

  private final Provider<NettyV4Utils> nettyV4UtilsProvider;

  private final Provider<WSO2HttpReflectorUtils> wso2HttpReflectorUtilsProvider;

  public WSO2HttpExitStartInterceptor_Factory(
      MembersInjector<WSO2HttpExitStartInterceptor> wSO2HttpExitStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<NettyV4HttpRequestReflector> nettyV4HttpRequestReflectorProvider,
      Provider<NettyV4Utils> nettyV4UtilsProvider,
      Provider<WSO2HttpReflectorUtils> wso2HttpReflectorUtilsProvider) {
    // These asserts check for null only when assertions are enabled. With assertions off, a null
    // provider surfaces only when get() calls it.
    assert wSO2HttpExitStartInterceptorMembersInjector != null;
    this.wSO2HttpExitStartInterceptorMembersInjector =
        wSO2HttpExitStartInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert nettyV4HttpRequestReflectorProvider != null;
    this.nettyV4HttpRequestReflectorProvider = nettyV4HttpRequestReflectorProvider;
    assert nettyV4UtilsProvider != null;
    this.nettyV4UtilsProvider = nettyV4UtilsProvider;
    assert wso2HttpReflectorUtilsProvider != null;
    this.wso2HttpReflectorUtilsProvider = wso2HttpReflectorUtilsProvider;
  }

  @Override
  public WSO2HttpExitStartInterceptor get() {
    // The members injector sees the object only after the constructor has finished, so constructor
    // code cannot rely on members injected this way.
    return MembersInjectors.injectMembers(
        wSO2HttpExitStartInterceptorMembersInjector,
        new WSO2HttpExitStartInterceptor(
            argsProvider.get(),
            nettyV4HttpRequestReflectorProvider.get(),
            nettyV4UtilsProvider.get(),
            wso2HttpReflectorUtilsProvider.get()));
  }

  /**
   * A static shortcut to the constructor that exposes the result only as a Factory.
   */
  public static Factory<WSO2HttpExitStartInterceptor> create(
      MembersInjector<WSO2HttpExitStartInterceptor> wSO2HttpExitStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<NettyV4HttpRequestReflector> nettyV4HttpRequestReflectorProvider,
      Provider<NettyV4Utils> nettyV4UtilsProvider,
      Provider<WSO2HttpReflectorUtils> wso2HttpReflectorUtilsProvider) {
    return new WSO2HttpExitStartInterceptor_Factory(
        wSO2HttpExitStartInterceptorMembersInjector,
        argsProvider,
        nettyV4HttpRequestReflectorProvider,
        nettyV4UtilsProvider,
        wso2HttpReflectorUtilsProvider);
  }
}
