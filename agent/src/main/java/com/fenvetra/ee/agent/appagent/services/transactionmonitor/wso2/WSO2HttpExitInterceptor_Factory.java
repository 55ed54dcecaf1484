/*
 * Builds WSO2HttpExitInterceptor instances for dependency injection, holding one provider per
 * constructor argument plus a members injector. Each call to get() pulls a value from every
 * provider and passes them to the constructor in its declared parameter order. It then runs the
 * members injector over the new object and returns it. The factory keeps no instance, so each
 * get() creates a separate interceptor, and any single-instance scoping has to come from whatever
 * wraps this factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4HttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Utils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Version;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class WSO2HttpExitInterceptor_Factory implements Factory<WSO2HttpExitInterceptor> {
  /**
   * Applied after construction to fill any members that are injected outside the constructor.
   */
  private final MembersInjector<WSO2HttpExitInterceptor> wSO2HttpExitInterceptorMembersInjector;

  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;

  private final Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider;

  private final Provider<TxCorrelator> txCorrelatorProvider;

  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  private final Provider<NettyV4Version> nettyV4VersionProvider;

  private final Provider<NettyV4Utils> nettyV4UtilsProvider;

  private final Provider<NettyV4HttpRequestReflector> nettyV4HttpRequestReflectorProvider;

  private final Provider<WSO2HttpReflectorUtils> wso2HttpReflectorUtilsProvider;

  /**
   * Each assert rejects a null argument only when the JVM runs with assertions enabled. With
   * assertions off, a null provider is stored and fails only when get() calls it.
   */
  public WSO2HttpExitInterceptor_Factory(
      MembersInjector<WSO2HttpExitInterceptor> wSO2HttpExitInterceptorMembersInjector,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider,
      Provider<TxCorrelator> txCorrelatorProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider,
      Provider<NettyV4Version> nettyV4VersionProvider,
      Provider<NettyV4Utils> nettyV4UtilsProvider,
      Provider<NettyV4HttpRequestReflector> nettyV4HttpRequestReflectorProvider,
      Provider<WSO2HttpReflectorUtils> wso2HttpReflectorUtilsProvider) {
    assert wSO2HttpExitInterceptorMembersInjector != null;
    this.wSO2HttpExitInterceptorMembersInjector = wSO2HttpExitInterceptorMembersInjector;
    assert asyncExitADDRegInfoRegistryProvider != null;
    this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
    assert asyncExitADDRegistrarProvider != null;
    this.asyncExitADDRegistrarProvider = asyncExitADDRegistrarProvider;
    assert txCorrelatorProvider != null;
    this.txCorrelatorProvider = txCorrelatorProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
    assert nettyV4VersionProvider != null;
    this.nettyV4VersionProvider = nettyV4VersionProvider;
    assert nettyV4UtilsProvider != null;
    this.nettyV4UtilsProvider = nettyV4UtilsProvider;
    assert nettyV4HttpRequestReflectorProvider != null;
    this.nettyV4HttpRequestReflectorProvider = nettyV4HttpRequestReflectorProvider;
    assert wso2HttpReflectorUtilsProvider != null;
    this.wso2HttpReflectorUtilsProvider = wso2HttpReflectorUtilsProvider;
  }

  @Override
  public WSO2HttpExitInterceptor get() {
    // The provider order here must match the constructor's parameters: registry, registrar,
    // correlator, scrubber, Netty version, Netty utils, request reflector, reflector utils. A
    // change to the constructor's parameter list needs matching changes to this call, the fields,
    // the constructor and create.
    return MembersInjectors.injectMembers(
        wSO2HttpExitInterceptorMembersInjector,
        new WSO2HttpExitInterceptor(
            asyncExitADDRegInfoRegistryProvider.get(),
            asyncExitADDRegistrarProvider.get(),
            txCorrelatorProvider.get(),
            sensitiveDataScrubberProvider.get(),
            nettyV4VersionProvider.get(),
            nettyV4UtilsProvider.get(),
            nettyV4HttpRequestReflectorProvider.get(),
            wso2HttpReflectorUtilsProvider.get()));
  }

  /**
   * A static entry point equivalent to calling the constructor, with the result exposed only as a
   * Factory.
   */
  public static Factory<WSO2HttpExitInterceptor> create(
      MembersInjector<WSO2HttpExitInterceptor> wSO2HttpExitInterceptorMembersInjector,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider,
      Provider<TxCorrelator> txCorrelatorProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider,
      Provider<NettyV4Version> nettyV4VersionProvider,
      Provider<NettyV4Utils> nettyV4UtilsProvider,
      Provider<NettyV4HttpRequestReflector> nettyV4HttpRequestReflectorProvider,
      Provider<WSO2HttpReflectorUtils> wso2HttpReflectorUtilsProvider) {
    return new WSO2HttpExitInterceptor_Factory(
        wSO2HttpExitInterceptorMembersInjector,
        asyncExitADDRegInfoRegistryProvider,
        asyncExitADDRegistrarProvider,
        txCorrelatorProvider,
        sensitiveDataScrubberProvider,
        nettyV4VersionProvider,
        nettyV4UtilsProvider,
        nettyV4HttpRequestReflectorProvider,
        wso2HttpReflectorUtilsProvider);
  }
}
