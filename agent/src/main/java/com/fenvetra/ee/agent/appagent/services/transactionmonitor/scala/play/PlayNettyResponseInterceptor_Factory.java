/*
 * Builds PlayNettyResponseInterceptor instances for the Dagger graph. The constructor stores one
 * members injector and four dependency providers. Each call to get pulls a value from every
 * provider in constructor-argument order and passes them to the interceptor's constructor. It then
 * runs the members injector on the new object and returns that object. The static create method
 * produces the same factory as the public constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.PlayConfiguration;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class PlayNettyResponseInterceptor_Factory implements Factory<PlayNettyResponseInterceptor> {
  /**
   * Applies any field or method injection the interceptor declares. It runs only after the
   * constructor returns, so injected members are not yet set while the constructor executes.
   */
  private final MembersInjector<PlayNettyResponseInterceptor> playNettyResponseInterceptorMembersInjector;
  private final Provider<ThreadLocalManager> threadLocalManagerProvider;
  private final Provider<NettyHttpResponseReflector> nettyResponseReflectorProvider;
  private final Provider<PlayConfiguration> playConfigurationProvider;
  private final Provider<NettyConfiguration> nettyConfigurationProvider;

  public PlayNettyResponseInterceptor_Factory(
      MembersInjector<PlayNettyResponseInterceptor> playNettyResponseInterceptorMembersInjector,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<NettyHttpResponseReflector> nettyResponseReflectorProvider,
      Provider<PlayConfiguration> playConfigurationProvider,
      Provider<NettyConfiguration> nettyConfigurationProvider) {  
    // These null checks run only when the JVM has assertions enabled. Without them, a null
    // argument is stored silently and fails with a NullPointerException on the first call to get.
    assert playNettyResponseInterceptorMembersInjector != null;
    this.playNettyResponseInterceptorMembersInjector = playNettyResponseInterceptorMembersInjector;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
    assert nettyResponseReflectorProvider != null;
    this.nettyResponseReflectorProvider = nettyResponseReflectorProvider;
    assert playConfigurationProvider != null;
    this.playConfigurationProvider = playConfigurationProvider;
    assert nettyConfigurationProvider != null;
    this.nettyConfigurationProvider = nettyConfigurationProvider;
  }

  @Override
  public PlayNettyResponseInterceptor get() {
    // get does not cache anything. Every call constructs a new interceptor and calls get on each
    // provider again, so reuse of a single instance has to be arranged outside this class.
    return MembersInjectors.injectMembers(
        playNettyResponseInterceptorMembersInjector,
        new PlayNettyResponseInterceptor(
            threadLocalManagerProvider.get(),
            nettyResponseReflectorProvider.get(),
            playConfigurationProvider.get(),
            nettyConfigurationProvider.get()));
  }

  /**
   * Returns a new factory typed as the Factory interface. It behaves the same as calling the
   * public constructor with these arguments.
   */
  public static Factory<PlayNettyResponseInterceptor> create(
      MembersInjector<PlayNettyResponseInterceptor> playNettyResponseInterceptorMembersInjector,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<NettyHttpResponseReflector> nettyResponseReflectorProvider,
      Provider<PlayConfiguration> playConfigurationProvider,
      Provider<NettyConfiguration> nettyConfigurationProvider) {  
    return new PlayNettyResponseInterceptor_Factory(
        playNettyResponseInterceptorMembersInjector,
        threadLocalManagerProvider,
        nettyResponseReflectorProvider,
        playConfigurationProvider,
        nettyConfigurationProvider);
  }
}
