/*
 * Creates IbmBpmUserTaskCoachEntryInterceptor for Dagger. Each get call pulls one value from each
 * of the six providers and passes them to the constructor in its parameter order. It then runs the
 * members injector on the new instance before returning it. No dependency here is wrapped lazily,
 * so every one is resolved while the interceptor is being built.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmDataCollectorConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmUtils;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class IbmBpmUserTaskCoachEntryInterceptor_Factory implements Factory<IbmBpmUserTaskCoachEntryInterceptor> {
  /**
   * Runs after the constructor, so any injectable members are set on an instance whose constructor
   * fields already exist.
   */
  private final MembersInjector<IbmBpmUserTaskCoachEntryInterceptor> ibmBpmUserTaskCoachEntryInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<IConfigManager> configManagerProvider;

  private final Provider<IbmBpmUserTaskThreadLocalHolder> threadUtilProvider;

  private final Provider<IbmBpmUserTaskBTNamingConfiguration> btNamingConfigurationProvider;

  private final Provider<IbmBpmDataCollectorConfiguration> dataCollectorConfigurationProvider;

  private final Provider<IbmBpmUtils> ibmBpmUtilsProvider;

  public IbmBpmUserTaskCoachEntryInterceptor_Factory(
      MembersInjector<IbmBpmUserTaskCoachEntryInterceptor> ibmBpmUserTaskCoachEntryInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<IbmBpmUserTaskThreadLocalHolder> threadUtilProvider,
      Provider<IbmBpmUserTaskBTNamingConfiguration> btNamingConfigurationProvider,
      Provider<IbmBpmDataCollectorConfiguration> dataCollectorConfigurationProvider,
      Provider<IbmBpmUtils> ibmBpmUtilsProvider) {
    // Each argument is checked only when assertions are enabled; otherwise nulls are accepted here
    // and fail only when get dereferences them.
    assert ibmBpmUserTaskCoachEntryInterceptorMembersInjector != null;
    this.ibmBpmUserTaskCoachEntryInterceptorMembersInjector = ibmBpmUserTaskCoachEntryInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert threadUtilProvider != null;
    this.threadUtilProvider = threadUtilProvider;
    assert btNamingConfigurationProvider != null;
    this.btNamingConfigurationProvider = btNamingConfigurationProvider;
    assert dataCollectorConfigurationProvider != null;
    this.dataCollectorConfigurationProvider = dataCollectorConfigurationProvider;
    assert ibmBpmUtilsProvider != null;
    this.ibmBpmUtilsProvider = ibmBpmUtilsProvider;
  }

  @Override
  public IbmBpmUserTaskCoachEntryInterceptor get() {
    // injectMembers returns the instance it injected, so the caller receives the fully built
    // interceptor.
    return MembersInjectors.injectMembers(
        ibmBpmUserTaskCoachEntryInterceptorMembersInjector,
        new IbmBpmUserTaskCoachEntryInterceptor(
            argsProvider.get(),
            configManagerProvider.get(),
            threadUtilProvider.get(),
            btNamingConfigurationProvider.get(),
            dataCollectorConfigurationProvider.get(),
            ibmBpmUtilsProvider.get()));
  }

  /**
   * Static shortcut that forwards its seven arguments unchanged to the constructor.
   */
  public static Factory<IbmBpmUserTaskCoachEntryInterceptor> create(
      MembersInjector<IbmBpmUserTaskCoachEntryInterceptor> ibmBpmUserTaskCoachEntryInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<IbmBpmUserTaskThreadLocalHolder> threadUtilProvider,
      Provider<IbmBpmUserTaskBTNamingConfiguration> btNamingConfigurationProvider,
      Provider<IbmBpmDataCollectorConfiguration> dataCollectorConfigurationProvider,
      Provider<IbmBpmUtils> ibmBpmUtilsProvider) {
    return new IbmBpmUserTaskCoachEntryInterceptor_Factory(
        ibmBpmUserTaskCoachEntryInterceptorMembersInjector,
        argsProvider,
        configManagerProvider,
        threadUtilProvider,
        btNamingConfigurationProvider,
        dataCollectorConfigurationProvider,
        ibmBpmUtilsProvider);
  }
}
