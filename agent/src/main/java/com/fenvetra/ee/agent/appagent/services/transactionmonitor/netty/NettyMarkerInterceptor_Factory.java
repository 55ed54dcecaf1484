/*
 * Produces NettyMarkerInterceptor with the NettyConfiguration taken from its provider, then
 * applies the members injector. The interceptor calls disableNetty on that configuration when it
 * fires, so this provider decides which configuration's rules get removed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class NettyMarkerInterceptor_Factory implements Factory<NettyMarkerInterceptor> {
  private final MembersInjector<NettyMarkerInterceptor> nettyMarkerInterceptorMembersInjector;

  private final Provider<NettyConfiguration> configurationProvider;

  public NettyMarkerInterceptor_Factory(
      MembersInjector<NettyMarkerInterceptor> nettyMarkerInterceptorMembersInjector, Provider<NettyConfiguration> configurationProvider) {  
    assert nettyMarkerInterceptorMembersInjector != null;
    this.nettyMarkerInterceptorMembersInjector = nettyMarkerInterceptorMembersInjector;
    // Asserted non-null only when assertions are enabled; a null provider would otherwise fail on
    // the first get().
    assert configurationProvider != null;
    this.configurationProvider = configurationProvider;
  }

  @SuppressWarnings("unchecked")
  @Override
  public NettyMarkerInterceptor get() {
// The configuration is resolved at the moment each interceptor is built, not lazily, and
// injectMembers returns that same interceptor.
return  MembersInjectors.injectMembers(nettyMarkerInterceptorMembersInjector, new NettyMarkerInterceptor(configurationProvider.get()));   
  }

  public static Factory<NettyMarkerInterceptor> create(
      MembersInjector<NettyMarkerInterceptor> nettyMarkerInterceptorMembersInjector, Provider<NettyConfiguration> configurationProvider) {  
      return new NettyMarkerInterceptor_Factory(nettyMarkerInterceptorMembersInjector, configurationProvider);
  }
}
