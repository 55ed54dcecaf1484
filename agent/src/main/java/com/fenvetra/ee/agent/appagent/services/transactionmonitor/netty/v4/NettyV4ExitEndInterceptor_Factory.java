/*
 * Builds NettyV4ExitEndInterceptor instances for Dagger. The factory keeps one provider per
 * constructor dependency plus a members injector. Each call to get() pulls one value from every
 * provider, constructs a new interceptor with them, and then runs member injection on that object.
 * The static create method is a shortcut to the constructor and takes the same arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class NettyV4ExitEndInterceptor_Factory implements Factory<NettyV4ExitEndInterceptor> {
  /**
   * Applies field and method injection to each interceptor after its constructor has run.
   */
  private final MembersInjector<NettyV4ExitEndInterceptor> nettyV4ExitEndInterceptorMembersInjector;

  private final Provider<AFTEPConstructorArgs> argsProvider;

  private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;

  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;

  private final Provider<NettyV4Utils> nettyV4UtilsProvider;

  private final Provider<NettyConfiguration> nettyConfigurationProvider;

  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public NettyV4ExitEndInterceptor_Factory(
      MembersInjector<NettyV4ExitEndInterceptor> nettyV4ExitEndInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<NettyV4Utils> nettyV4UtilsProvider,
      Provider<NettyConfiguration> nettyConfigurationProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {  
    // These asserts only run with assertions enabled; otherwise a null provider is stored and
    // fails later when get() is called.
    assert nettyV4ExitEndInterceptorMembersInjector != null;
    this.nettyV4ExitEndInterceptorMembersInjector = nettyV4ExitEndInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert exitADDRegistrarProvider != null;
    this.exitADDRegistrarProvider = exitADDRegistrarProvider;
    assert asyncExitADDRegInfoRegistryProvider != null;
    this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
    assert nettyV4UtilsProvider != null;
    this.nettyV4UtilsProvider = nettyV4UtilsProvider;
    assert nettyConfigurationProvider != null;
    this.nettyConfigurationProvider = nettyConfigurationProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public NettyV4ExitEndInterceptor get() {
    // Provider values are passed in the constructor's parameter order: args, registrar, registry,
    // utils, configuration, scrubber. Member injection runs on the constructed object, which is
    // then returned.
    return MembersInjectors.injectMembers(
        nettyV4ExitEndInterceptorMembersInjector,
        new NettyV4ExitEndInterceptor(
            argsProvider.get(),
            exitADDRegistrarProvider.get(),
            asyncExitADDRegInfoRegistryProvider.get(),
            nettyV4UtilsProvider.get(),
            nettyConfigurationProvider.get(),
            sensitiveDataScrubberProvider.get()));
  }

  public static Factory<NettyV4ExitEndInterceptor> create(
      MembersInjector<NettyV4ExitEndInterceptor> nettyV4ExitEndInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<NettyV4Utils> nettyV4UtilsProvider,
      Provider<NettyConfiguration> nettyConfigurationProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {  
    // Performs no checks of its own; the constructor's asserts are the only null guards.
    return new NettyV4ExitEndInterceptor_Factory(
        nettyV4ExitEndInterceptorMembersInjector,
        argsProvider,
        exitADDRegistrarProvider,
        asyncExitADDRegInfoRegistryProvider,
        nettyV4UtilsProvider,
        nettyConfigurationProvider,
        sensitiveDataScrubberProvider);
  }
}
