/*
 * Builds PlayAsyncEntryMarkerInterceptor instances for Dagger. get() reads the configuration,
 * payload map, transaction util and thread-local manager providers in that order, passes their
 * values to the interceptor constructor, and then runs the member injector on the new object. Only
 * references are stored, so every get() call constructs a new instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

/**
 * Implements Dagger's Factory, so a component can treat it as the Provider for this interceptor.
 */
public final class PlayAsyncEntryMarkerInterceptor_Factory
  implements Factory<PlayAsyncEntryMarkerInterceptor>
{
  /**
   * Fills injectable fields or methods after the constructor runs and before get() returns.
   */
  private final MembersInjector<PlayAsyncEntryMarkerInterceptor> playAsyncEntryMarkerInterceptorMembersInjector;
  private final Provider<AsyncConfiguration> asyncConfigurationProvider;
  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;
  private final Provider<AsyncTransactionUtil> transactionUtilProvider;
  private final Provider<ThreadLocalManager> threadLocalManagerProvider;
  
  /**
   * Providers are stored but not invoked here; they are read only inside get().
   */
  public PlayAsyncEntryMarkerInterceptor_Factory(MembersInjector<PlayAsyncEntryMarkerInterceptor> playAsyncEntryMarkerInterceptorMembersInjector, Provider<AsyncConfiguration> asyncConfigurationProvider, Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider, Provider<AsyncTransactionUtil> transactionUtilProvider, Provider<ThreadLocalManager> threadLocalManagerProvider)
  {
    // These asserts check for null only when assertions are enabled on the JVM; with them off, a
    // null provider surfaces as a NullPointerException in get().
    assert (playAsyncEntryMarkerInterceptorMembersInjector != null);
    this.playAsyncEntryMarkerInterceptorMembersInjector = playAsyncEntryMarkerInterceptorMembersInjector;
    assert (asyncConfigurationProvider != null);
    this.asyncConfigurationProvider = asyncConfigurationProvider;
    assert (asyncPayloadContextMapProvider != null);
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
    assert (transactionUtilProvider != null);
    this.transactionUtilProvider = transactionUtilProvider;
    assert (threadLocalManagerProvider != null);
    this.threadLocalManagerProvider = threadLocalManagerProvider;
  }
  
  @Override
  public PlayAsyncEntryMarkerInterceptor get()
  {
    // Argument order must match the constructor's: configuration, payload map, transaction util,
    // thread-local manager.
    return MembersInjectors.injectMembers(this.playAsyncEntryMarkerInterceptorMembersInjector, new PlayAsyncEntryMarkerInterceptor(this.asyncConfigurationProvider.get(), this.asyncPayloadContextMapProvider.get(), this.transactionUtilProvider.get(), this.threadLocalManagerProvider.get()));
  }
  
  /**
   * Static shortcut that forwards its five arguments unchanged to the constructor.
   */
  public static Factory<PlayAsyncEntryMarkerInterceptor> create(MembersInjector<PlayAsyncEntryMarkerInterceptor> playAsyncEntryMarkerInterceptorMembersInjector, Provider<AsyncConfiguration> asyncConfigurationProvider, Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider, Provider<AsyncTransactionUtil> transactionUtilProvider, Provider<ThreadLocalManager> threadLocalManagerProvider)
  {
    return new PlayAsyncEntryMarkerInterceptor_Factory(playAsyncEntryMarkerInterceptorMembersInjector, asyncConfigurationProvider, asyncPayloadContextMapProvider, transactionUtilProvider, threadLocalManagerProvider);
  }
}
