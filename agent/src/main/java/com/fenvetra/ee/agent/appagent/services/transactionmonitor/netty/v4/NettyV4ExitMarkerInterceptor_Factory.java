/*
 * Dagger factory that builds a new NettyV4ExitMarkerInterceptor on each get call. It passes the
 * TransactionMonitoringService from tmsProvider to the constructor, then runs the members injector
 * on the result before returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class NettyV4ExitMarkerInterceptor_Factory implements Factory<NettyV4ExitMarkerInterceptor> {
  private final MembersInjector<NettyV4ExitMarkerInterceptor>
      nettyV4ExitMarkerInterceptorMembersInjector;

  private final Provider<TransactionMonitoringService> tmsProvider;

  public NettyV4ExitMarkerInterceptor_Factory(
      MembersInjector<NettyV4ExitMarkerInterceptor> nettyV4ExitMarkerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> tmsProvider) {
    // Asserts apply only with assertions enabled. Otherwise a null is stored and throws a
    // NullPointerException at the first get call.
    assert nettyV4ExitMarkerInterceptorMembersInjector != null;
    this.nettyV4ExitMarkerInterceptorMembersInjector = nettyV4ExitMarkerInterceptorMembersInjector;
    assert tmsProvider != null;
    this.tmsProvider = tmsProvider;
  }

  @Override
  public NettyV4ExitMarkerInterceptor get() {
    // tmsProvider.get() is called on every get, and the constructor reads the transaction monitor
    // from the service immediately.
    return MembersInjectors.injectMembers(
        nettyV4ExitMarkerInterceptorMembersInjector, new NettyV4ExitMarkerInterceptor(tmsProvider.get()));
  }

  public static Factory<NettyV4ExitMarkerInterceptor> create(
      MembersInjector<NettyV4ExitMarkerInterceptor> nettyV4ExitMarkerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> tmsProvider) {
    return new NettyV4ExitMarkerInterceptor_Factory(
        nettyV4ExitMarkerInterceptorMembersInjector, tmsProvider);
  }
}
