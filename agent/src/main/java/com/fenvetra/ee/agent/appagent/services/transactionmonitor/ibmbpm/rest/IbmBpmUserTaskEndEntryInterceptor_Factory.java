/*
 * Dagger factory that builds IbmBpmUserTaskEndEntryInterceptor instances. The constructor, or the
 * static create, stores one Provider for each interceptor constructor argument plus a
 * MembersInjector. Each get() call pulls a value from every provider, calls the interceptor
 * constructor with them, and then runs member injection on that new object before returning it.
 * The factory keeps no instance of its own, so every get() call builds a new interceptor.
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

public final class IbmBpmUserTaskEndEntryInterceptor_Factory
    implements Factory<IbmBpmUserTaskEndEntryInterceptor> {
  /**
   * Applied in get() only after the constructor has returned, so any field or method injection
   * sees a fully constructed interceptor.
   */
  private final MembersInjector<IbmBpmUserTaskEndEntryInterceptor>
      ibmBpmUserTaskEndEntryInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<IConfigManager> configManagerProvider;

  private final Provider<IbmBpmUserTaskBTNamingConfiguration> btNamingConfigurationProvider;

  private final Provider<IbmBpmDataCollectorConfiguration> dataCollectorConfigurationProvider;

  private final Provider<IbmBpmUtils> ibmBpmUtilsProvider;

  public IbmBpmUserTaskEndEntryInterceptor_Factory(
      MembersInjector<IbmBpmUserTaskEndEntryInterceptor>
          ibmBpmUserTaskEndEntryInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<IbmBpmUserTaskBTNamingConfiguration> btNamingConfigurationProvider,
      Provider<IbmBpmDataCollectorConfiguration> dataCollectorConfigurationProvider,
      Provider<IbmBpmUtils> ibmBpmUtilsProvider) {
    // These asserts run only when the JVM has assertions enabled. Otherwise a null argument is
    // stored as is, and nothing notices it until get() dereferences that field.
    assert ibmBpmUserTaskEndEntryInterceptorMembersInjector != null;
    this.ibmBpmUserTaskEndEntryInterceptorMembersInjector =
        ibmBpmUserTaskEndEntryInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert btNamingConfigurationProvider != null;
    this.btNamingConfigurationProvider = btNamingConfigurationProvider;
    assert dataCollectorConfigurationProvider != null;
    this.dataCollectorConfigurationProvider = dataCollectorConfigurationProvider;
    assert ibmBpmUtilsProvider != null;
    this.ibmBpmUtilsProvider = ibmBpmUtilsProvider;
  }

  @Override
  public IbmBpmUserTaskEndEntryInterceptor get() {
    // Java evaluates the arguments left to right, so the providers are queried in the interceptor
    // constructor's parameter order: args, config manager, naming configuration, data collector
    // configuration, then utils.
    return MembersInjectors.injectMembers(
        ibmBpmUserTaskEndEntryInterceptorMembersInjector,
        new IbmBpmUserTaskEndEntryInterceptor(
            argsProvider.get(),
            configManagerProvider.get(),
            btNamingConfigurationProvider.get(),
            dataCollectorConfigurationProvider.get(),
            ibmBpmUtilsProvider.get()));
  }

  /**
   * Static entry point equivalent to the constructor. It returns the result typed as Factory, so
   * callers depend only on get().
   */
  public static Factory<IbmBpmUserTaskEndEntryInterceptor> create(
      MembersInjector<IbmBpmUserTaskEndEntryInterceptor>
          ibmBpmUserTaskEndEntryInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<IbmBpmUserTaskBTNamingConfiguration> btNamingConfigurationProvider,
      Provider<IbmBpmDataCollectorConfiguration> dataCollectorConfigurationProvider,
      Provider<IbmBpmUtils> ibmBpmUtilsProvider) {
    return new IbmBpmUserTaskEndEntryInterceptor_Factory(
        ibmBpmUserTaskEndEntryInterceptorMembersInjector,
        argsProvider,
        configManagerProvider,
        btNamingConfigurationProvider,
        dataCollectorConfigurationProvider,
        ibmBpmUtilsProvider);
  }
}
