/*
 * Supplies NettyV3SslMethodInterceptor instances for dependency injection. Each get() constructs a
 * new interceptor with the ThreadLocalManager from the provider, then passes it through the
 * members injector before returning it. Any injected members are therefore set only after the
 * constructor has run.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class NettyV3SslMethodInterceptor_Factory implements Factory<NettyV3SslMethodInterceptor> {
  private final MembersInjector<NettyV3SslMethodInterceptor> nettyV3SslMethodInterceptorMembersInjector;
  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  public NettyV3SslMethodInterceptor_Factory(
      MembersInjector<NettyV3SslMethodInterceptor> nettyV3SslMethodInterceptorMembersInjector,
      Provider<ThreadLocalManager> threadLocalManagerProvider) {  
    // Checked only when Java assertions are enabled; a null injector or provider otherwise
    // surfaces later, at get().
    assert nettyV3SslMethodInterceptorMembersInjector != null;
    this.nettyV3SslMethodInterceptorMembersInjector = nettyV3SslMethodInterceptorMembersInjector;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
  }

  @Override
  public NettyV3SslMethodInterceptor get() {  
    return MembersInjectors.injectMembers(nettyV3SslMethodInterceptorMembersInjector, new NettyV3SslMethodInterceptor(threadLocalManagerProvider.get()));
  }

  public static Factory<NettyV3SslMethodInterceptor> create(
      MembersInjector<NettyV3SslMethodInterceptor> nettyV3SslMethodInterceptorMembersInjector,
      Provider<ThreadLocalManager> threadLocalManagerProvider) {  
    return new NettyV3SslMethodInterceptor_Factory(nettyV3SslMethodInterceptorMembersInjector, threadLocalManagerProvider);
  }
}
