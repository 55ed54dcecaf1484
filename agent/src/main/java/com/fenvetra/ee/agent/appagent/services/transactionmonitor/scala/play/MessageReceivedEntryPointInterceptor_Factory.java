/*
 * Builds MessageReceivedEntryPointInterceptor instances for Dagger. The factory holds one member
 * injector and nine providers. Each get() call asks every provider for a value, passes those
 * values positionally to the interceptor's constructor, then hands the new object to the member
 * injector before returning it. Nothing is cached here, so every get() call constructs a fresh
 * interceptor, and any sharing comes from how the component scopes this factory. The constructor
 * and create only keep references, so no provider is consulted until get() runs.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v3.NettyV3HttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.PlayConfiguration;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

/**
 * Implements Dagger's Factory contract, so a component can use it wherever a Provider of the
 * interceptor is expected.
 */
public final class MessageReceivedEntryPointInterceptor_Factory
  implements Factory<MessageReceivedEntryPointInterceptor>
{
  /**
   * Applied after construction to fill any injectable fields or methods the interceptor declares;
   * MembersInjectors.injectMembers returns the same instance it was given.
   */
  private final MembersInjector<MessageReceivedEntryPointInterceptor> messageReceivedEntryPointInterceptorMembersInjector;
  /**
   * Each provider below supplies one constructor argument, and its position in get() must match
   * the constructor's parameter order because the call is positional.
   */
  private final Provider<ATEPConstructorArgs> argsProvider;
  private final Provider<IConfigManager> configManagerProvider;
  private final Provider<AsyncConfiguration> asyncConfigurationProvider;
  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;
  private final Provider<PlayConfiguration> playConfigurationProvider;
  private final Provider<NettyV3HttpRequestReflector> nettyRequestReflectorProvider;
  private final Provider<NettyHttpResponseReflector> nettyResponseReflectorProvider;
  private final Provider<AsyncTransactionUtil> transactionUtilProvider;
  private final Provider<ThreadLocalManager> threadLocalManagerProvider;
  
  public MessageReceivedEntryPointInterceptor_Factory(MembersInjector<MessageReceivedEntryPointInterceptor> messageReceivedEntryPointInterceptorMembersInjector, Provider<ATEPConstructorArgs> argsProvider, Provider<IConfigManager> configManagerProvider, Provider<AsyncConfiguration> asyncConfigurationProvider, Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider, Provider<PlayConfiguration> playConfigurationProvider, Provider<NettyV3HttpRequestReflector> nettyRequestReflectorProvider, Provider<NettyHttpResponseReflector> nettyResponseReflectorProvider, Provider<AsyncTransactionUtil> transactionUtilProvider, Provider<ThreadLocalManager> threadLocalManagerProvider)
  {
    // These asserts check for null only when the JVM runs with assertions enabled; otherwise a
    // null provider is stored and fails later, when get() dereferences it.
    assert (messageReceivedEntryPointInterceptorMembersInjector != null);
    this.messageReceivedEntryPointInterceptorMembersInjector = messageReceivedEntryPointInterceptorMembersInjector;
    assert (argsProvider != null);
    this.argsProvider = argsProvider;
    assert (configManagerProvider != null);
    this.configManagerProvider = configManagerProvider;
    assert (asyncConfigurationProvider != null);
    this.asyncConfigurationProvider = asyncConfigurationProvider;
    assert (asyncPayloadContextMapProvider != null);
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
    assert (playConfigurationProvider != null);
    this.playConfigurationProvider = playConfigurationProvider;
    assert (nettyRequestReflectorProvider != null);
    this.nettyRequestReflectorProvider = nettyRequestReflectorProvider;
    assert (nettyResponseReflectorProvider != null);
    this.nettyResponseReflectorProvider = nettyResponseReflectorProvider;
    assert (transactionUtilProvider != null);
    this.transactionUtilProvider = transactionUtilProvider;
    assert (threadLocalManagerProvider != null);
    this.threadLocalManagerProvider = threadLocalManagerProvider;
  }
  
  @Override
  public MessageReceivedEntryPointInterceptor get()
  {
    // Providers are read left to right in argument order, once per get() call; if any provider
    // throws, no interceptor is built and member injection does not run.
    return MembersInjectors.injectMembers(this.messageReceivedEntryPointInterceptorMembersInjector, new MessageReceivedEntryPointInterceptor(this.argsProvider.get(), this.configManagerProvider.get(), this.asyncConfigurationProvider.get(), this.asyncPayloadContextMapProvider.get(), this.playConfigurationProvider.get(), this.nettyRequestReflectorProvider.get(), this.nettyResponseReflectorProvider.get(), this.transactionUtilProvider.get(), this.threadLocalManagerProvider.get()));
  }
  
  /**
   * Static shortcut that calls the constructor with the same ten arguments and returns the result
   * typed as the Factory interface.
   */
  public static Factory<MessageReceivedEntryPointInterceptor> create(MembersInjector<MessageReceivedEntryPointInterceptor> messageReceivedEntryPointInterceptorMembersInjector, Provider<ATEPConstructorArgs> argsProvider, Provider<IConfigManager> configManagerProvider, Provider<AsyncConfiguration> asyncConfigurationProvider, Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider, Provider<PlayConfiguration> playConfigurationProvider, Provider<NettyV3HttpRequestReflector> nettyRequestReflectorProvider, Provider<NettyHttpResponseReflector> nettyResponseReflectorProvider, Provider<AsyncTransactionUtil> transactionUtilProvider, Provider<ThreadLocalManager> threadLocalManagerProvider)
  {
    return new MessageReceivedEntryPointInterceptor_Factory(messageReceivedEntryPointInterceptorMembersInjector, argsProvider, configManagerProvider, asyncConfigurationProvider, asyncPayloadContextMapProvider, playConfigurationProvider, nettyRequestReflectorProvider, nettyResponseReflectorProvider, transactionUtilProvider, threadLocalManagerProvider);
  }
}
