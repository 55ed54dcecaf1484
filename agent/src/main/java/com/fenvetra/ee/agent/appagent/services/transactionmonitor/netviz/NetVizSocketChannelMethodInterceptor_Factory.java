/*
 * Implements Dagger's Factory for NetVizSocketChannelMethodInterceptor. get() constructs the
 * interceptor with a handler from the provider, then runs the members injector on that instance
 * before returning it. create wraps both dependencies in a new factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class NetVizSocketChannelMethodInterceptor_Factory implements Factory<NetVizSocketChannelMethodInterceptor> {
  /**
   * Applies whatever member injection is declared for the interceptor type; the constructor
   * supplies only the handler.
   */
  private final MembersInjector<NetVizSocketChannelMethodInterceptor> netVizSocketChannelMethodInterceptorMembersInjector;
  private final Provider<NetVizExitNotificationHandler> netVizExitNotificationHandlerProvider;

  public NetVizSocketChannelMethodInterceptor_Factory(MembersInjector<NetVizSocketChannelMethodInterceptor> netVizSocketChannelMethodInterceptorMembersInjector, Provider<NetVizExitNotificationHandler> netVizExitNotificationHandlerProvider) {  
    // These checks run only with assertions enabled; otherwise a null provider fails later, when
    // get() calls it.
    assert netVizSocketChannelMethodInterceptorMembersInjector != null;
    this.netVizSocketChannelMethodInterceptorMembersInjector = netVizSocketChannelMethodInterceptorMembersInjector;
    assert netVizExitNotificationHandlerProvider != null;
    this.netVizExitNotificationHandlerProvider = netVizExitNotificationHandlerProvider;
  }

  @Override
  @SuppressWarnings("synthetic-access")
  public NetVizSocketChannelMethodInterceptor get() {  
    return MembersInjectors.injectMembers(netVizSocketChannelMethodInterceptorMembersInjector, new NetVizSocketChannelMethodInterceptor(netVizExitNotificationHandlerProvider.get()));
  }

  public static Factory<NetVizSocketChannelMethodInterceptor> create(MembersInjector<NetVizSocketChannelMethodInterceptor> netVizSocketChannelMethodInterceptorMembersInjector, Provider<NetVizExitNotificationHandler> netVizExitNotificationHandlerProvider) {  
    return new NetVizSocketChannelMethodInterceptor_Factory(netVizSocketChannelMethodInterceptorMembersInjector, netVizExitNotificationHandlerProvider);
  }
}
