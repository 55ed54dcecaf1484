/*
 * Dagger factory for the Netty write interceptor. Each get builds a new interceptor around the
 * exit notification handler from its provider, then runs the members injector on that instance
 * before returning it. The constructor's asserts reject null arguments only when assertions are
 * enabled. create is a static shortcut to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class NetvizNettyStreamChannelWriteMethodInterceptor_Factory implements Factory<NetvizNettyStreamChannelWriteMethodInterceptor> {
  private final MembersInjector<NetvizNettyStreamChannelWriteMethodInterceptor> netvizNettyStreamChannelWriteMethodInterceptorMembersInjector;
  private final Provider<NetVizExitNotificationHandler> netVizExitNotificationHandlerProvider;

  public NetvizNettyStreamChannelWriteMethodInterceptor_Factory(MembersInjector<NetvizNettyStreamChannelWriteMethodInterceptor> netvizNettyStreamChannelWriteMethodInterceptorMembersInjector, Provider<NetVizExitNotificationHandler> netVizExitNotificationHandlerProvider) {  
    assert netvizNettyStreamChannelWriteMethodInterceptorMembersInjector != null;
    this.netvizNettyStreamChannelWriteMethodInterceptorMembersInjector = netvizNettyStreamChannelWriteMethodInterceptorMembersInjector;
    assert netVizExitNotificationHandlerProvider != null;
    this.netVizExitNotificationHandlerProvider = netVizExitNotificationHandlerProvider;  
  }

  @Override
  public NetvizNettyStreamChannelWriteMethodInterceptor get() {
    // Order matters: constructor injection first, then field and method injection on the built
    // object.
    return MembersInjectors.injectMembers(
        netvizNettyStreamChannelWriteMethodInterceptorMembersInjector, new NetvizNettyStreamChannelWriteMethodInterceptor(netVizExitNotificationHandlerProvider.get()));
  }

  public static Factory<NetvizNettyStreamChannelWriteMethodInterceptor> create(MembersInjector<NetvizNettyStreamChannelWriteMethodInterceptor> netvizNettyStreamChannelWriteMethodInterceptorMembersInjector, Provider<NetVizExitNotificationHandler> netVizExitNotificationHandlerProvider) {  
    return new NetvizNettyStreamChannelWriteMethodInterceptor_Factory(netvizNettyStreamChannelWriteMethodInterceptorMembersInjector, netVizExitNotificationHandlerProvider);
  }
}
