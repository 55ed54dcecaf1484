/*
 * Builds PlayResponseInterceptor instances for the Dagger graph. It holds a members injector and
 * providers for the thread-local manager, the Netty response reflector and the Play configuration.
 * Each get call constructs a new interceptor from fresh provider values, then applies the members
 * injector. The EUM configuration is absent here because the interceptor's constructor fetches it
 * from its own singleton.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.PlayConfiguration;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class PlayResponseInterceptor_Factory implements Factory<PlayResponseInterceptor> {
  /**
   * Applies any post-construction field or method injection to the interceptor after the
   * constructor has run.
   */
  private final MembersInjector<PlayResponseInterceptor> playResponseInterceptorMembersInjector;
  private final Provider<ThreadLocalManager> threadLocalManagerProvider;
  private final Provider<NettyHttpResponseReflector> nettyResponseReflectorProvider;
  private final Provider<PlayConfiguration> playConfigurationProvider;

  public PlayResponseInterceptor_Factory(
      MembersInjector<PlayResponseInterceptor> playResponseInterceptorMembersInjector,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<NettyHttpResponseReflector> nettyResponseReflectorProvider,
      Provider<PlayConfiguration> playConfigurationProvider) {  
    // These checks run only with assertions enabled. Without them, a null argument is stored and
    // fails later, on the first get.
    assert playResponseInterceptorMembersInjector != null;
    this.playResponseInterceptorMembersInjector = playResponseInterceptorMembersInjector;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
    assert nettyResponseReflectorProvider != null;
    this.nettyResponseReflectorProvider = nettyResponseReflectorProvider;
    assert playConfigurationProvider != null;
    this.playConfigurationProvider = playConfigurationProvider;
  }

  @Override
  public PlayResponseInterceptor get() {
    // Each call creates a distinct interceptor and calls every provider again. This method does
    // not reuse earlier instances.
    return MembersInjectors.injectMembers(
        playResponseInterceptorMembersInjector,
        new PlayResponseInterceptor(
            threadLocalManagerProvider.get(),
            nettyResponseReflectorProvider.get(),
            playConfigurationProvider.get()));
  }

  /**
   * Equivalent to the public constructor but returns the Factory interface type.
   */
  public static Factory<PlayResponseInterceptor> create(
      MembersInjector<PlayResponseInterceptor> playResponseInterceptorMembersInjector,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<NettyHttpResponseReflector> nettyResponseReflectorProvider,
      Provider<PlayConfiguration> playConfigurationProvider) {  
    return new PlayResponseInterceptor_Factory(
        playResponseInterceptorMembersInjector,
        threadLocalManagerProvider,
        nettyResponseReflectorProvider,
        playConfigurationProvider);
  }
}
