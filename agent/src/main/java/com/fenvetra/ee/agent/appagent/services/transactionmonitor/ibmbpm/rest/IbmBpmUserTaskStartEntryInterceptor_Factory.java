/*
 * Dagger Factory that builds IbmBpmUserTaskStartEntryInterceptor. It holds one Provider for each
 * constructor argument plus a MembersInjector. Each call to get() pulls a value from every
 * provider, runs the constructor, and then applies member injection to the new object before
 * returning it. get() itself keeps no instance, so each call constructs a new interceptor. The
 * static create() is a shorthand for the constructor with the same arguments.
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

public final class IbmBpmUserTaskStartEntryInterceptor_Factory implements Factory<IbmBpmUserTaskStartEntryInterceptor> {
  /**
   * Applied to every new instance after the constructor runs, for any field or method injection
   * the interceptor declares.
   */
  private final MembersInjector<IbmBpmUserTaskStartEntryInterceptor> ibmBpmUserTaskStartEntryInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<IConfigManager> configManagerProvider;

  private final Provider<IbmBpmUserTaskBTNamingConfiguration> btNamingConfigurationProvider;

  private final Provider<IbmBpmDataCollectorConfiguration> dataCollectorConfigurationProvider;

  private final Provider<IbmBpmUtils> ibmBpmUtilsProvider;

  public IbmBpmUserTaskStartEntryInterceptor_Factory(
      MembersInjector<IbmBpmUserTaskStartEntryInterceptor> ibmBpmUserTaskStartEntryInterceptorMembersInjector, 
      Provider<ATEPConstructorArgs> argsProvider, 
      Provider<IConfigManager> configManagerProvider, 
      Provider<IbmBpmUserTaskBTNamingConfiguration> btNamingConfigurationProvider, 
      Provider<IbmBpmDataCollectorConfiguration> dataCollectorConfigurationProvider, 
      Provider<IbmBpmUtils> ibmBpmUtilsProvider) {
    // These null checks only run when assertions are enabled. Otherwise a null provider goes
    // unnoticed until get() dereferences it.
    assert ibmBpmUserTaskStartEntryInterceptorMembersInjector != null;
    this.ibmBpmUserTaskStartEntryInterceptorMembersInjector = ibmBpmUserTaskStartEntryInterceptorMembersInjector;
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
  public IbmBpmUserTaskStartEntryInterceptor get() {
    // Providers are resolved in constructor-argument order: args, config manager, naming
    // configuration, data collector configuration, utilities. injectMembers returns the same
    // instance it was given, after injection.
    return MembersInjectors.injectMembers(
        ibmBpmUserTaskStartEntryInterceptorMembersInjector, 
        new IbmBpmUserTaskStartEntryInterceptor(
            argsProvider.get(), 
            configManagerProvider.get(), 
            btNamingConfigurationProvider.get(), 
            dataCollectorConfigurationProvider.get(), 
            ibmBpmUtilsProvider.get()));
  }

  /**
   * Takes the same arguments in the same order as the constructor, and each create() call returns
   * a new factory.
   */
  public static Factory<IbmBpmUserTaskStartEntryInterceptor> create(
      MembersInjector<IbmBpmUserTaskStartEntryInterceptor> ibmBpmUserTaskStartEntryInterceptorMembersInjector, 
      Provider<ATEPConstructorArgs> argsProvider, 
      Provider<IConfigManager> configManagerProvider, 
      Provider<IbmBpmUserTaskBTNamingConfiguration> btNamingConfigurationProvider, 
      Provider<IbmBpmDataCollectorConfiguration> dataCollectorConfigurationProvider, 
      Provider<IbmBpmUtils> ibmBpmUtilsProvider) {  
    return new IbmBpmUserTaskStartEntryInterceptor_Factory(
        ibmBpmUserTaskStartEntryInterceptorMembersInjector, 
        argsProvider, 
        configManagerProvider, 
        btNamingConfigurationProvider, 
        dataCollectorConfigurationProvider, 
        ibmBpmUtilsProvider);
  }
}
