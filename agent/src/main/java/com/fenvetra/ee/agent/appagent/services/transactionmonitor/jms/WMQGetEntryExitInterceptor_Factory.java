/*
 * Dagger factory for WMQGetEntryExitInterceptor: it keeps one provider per constructor dependency
 * plus a members injector, and get() pulls a value from each provider, calls the constructor, then
 * runs member injection on the new object. create() is the static entry point that wraps the same
 * arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.host.wmq.MQHostResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.message.MQReflector;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class WMQGetEntryExitInterceptor_Factory implements Factory<WMQGetEntryExitInterceptor> {
  /**
   * Applied to each new instance after construction, so injected members are set only once the
   * constructor has run.
   */
  private final MembersInjector<WMQGetEntryExitInterceptor> wMQGetEntryExitInterceptorMembersInjector;

  private final Provider<AFTEPConstructorArgs> argsProvider;

  /**
   * Must supply the same WMQMarkerConfiguration the marker interceptor received, because the
   * thread-local flag lives per instance; a different instance would leave every get unflagged.
   */
  private final Provider<WMQMarkerConfiguration> configurationProvider;

  private final Provider<TransactionMonitoringService> tmsProvider;

  /**
   * Only consulted by the interceptor's constructor, which passes its config channel to the base
   * class.
   */
  private final Provider<IConfigManager> configManagerProvider;

  private final Provider<MQHostResolver> hostResolverProvider;

  private final Provider<MQReflector> reflectorProvider;

  public WMQGetEntryExitInterceptor_Factory(
      MembersInjector<WMQGetEntryExitInterceptor> wMQGetEntryExitInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<WMQMarkerConfiguration> configurationProvider,
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<MQHostResolver> hostResolverProvider,
      Provider<MQReflector> reflectorProvider) {
    // Asserts are checked only with assertions enabled; without them a null provider fails later,
    // on get().
    assert wMQGetEntryExitInterceptorMembersInjector != null;
    this.wMQGetEntryExitInterceptorMembersInjector = wMQGetEntryExitInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert configurationProvider != null;
    this.configurationProvider = configurationProvider;
    assert tmsProvider != null;
    this.tmsProvider = tmsProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert hostResolverProvider != null;
    this.hostResolverProvider = hostResolverProvider;
    assert reflectorProvider != null;
    this.reflectorProvider = reflectorProvider;
  }

  @Override
  public WMQGetEntryExitInterceptor get() {
    // Arguments follow the constructor's parameter order; all six types differ, so a reordering
    // fails to compile rather than miswiring. No instance is cached here, so each call builds a
    // new interceptor.
    return MembersInjectors.injectMembers(
        wMQGetEntryExitInterceptorMembersInjector,
        new WMQGetEntryExitInterceptor(
            argsProvider.get(),
            configurationProvider.get(),
            tmsProvider.get(),
            configManagerProvider.get(),
            hostResolverProvider.get(),
            reflectorProvider.get()));
  }

  /**
   * Returns a new factory on every call; it does no null checks beyond the constructor's asserts.
   */
  public static Factory<WMQGetEntryExitInterceptor> create(
      MembersInjector<WMQGetEntryExitInterceptor> wMQGetEntryExitInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<WMQMarkerConfiguration> configurationProvider,
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<MQHostResolver> hostResolverProvider,
      Provider<MQReflector> reflectorProvider) {
    return new WMQGetEntryExitInterceptor_Factory(
        wMQGetEntryExitInterceptorMembersInjector,
        argsProvider,
        configurationProvider,
        tmsProvider,
        configManagerProvider,
        hostResolverProvider,
        reflectorProvider);
  }
}
