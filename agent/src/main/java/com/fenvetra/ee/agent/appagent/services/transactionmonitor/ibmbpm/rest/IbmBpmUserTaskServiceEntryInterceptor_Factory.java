/*
 * Builds IbmBpmUserTaskServiceEntryInterceptor instances for Dagger by holding one Provider per
 * constructor argument plus a MembersInjector. Each get() pulls a value from every provider,
 * constructs the interceptor with those six values, then runs member injection on the new object
 * and returns it. Nothing is cached here, so every get() call yields a separate interceptor. The
 * static create method only forwards the same seven arguments to the constructor.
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

public final class IbmBpmUserTaskServiceEntryInterceptor_Factory implements Factory<IbmBpmUserTaskServiceEntryInterceptor> {
  /**
   * Applied after construction, so any field or method injection on the interceptor happens once
   * all constructor arguments are in place.
   */
  private final MembersInjector<IbmBpmUserTaskServiceEntryInterceptor> ibmBpmUserTaskServiceEntryInterceptorMembersInjector;
  /**
   * Providers are kept rather than values, so each argument is resolved at get() time and not when
   * the factory is built.
   */
  private final Provider<ATEPConstructorArgs> argsProvider;
  private final Provider<IConfigManager> configManagerProvider;
  private final Provider<IbmBpmUserTaskThreadLocalHolder> threadUtilProvider;
  private final Provider<IbmBpmUserTaskBTNamingConfiguration> btNamingConfigurationProvider;
  private final Provider<IbmBpmDataCollectorConfiguration> dataCollectorConfigurationProvider;
  private final Provider<IbmBpmUtils> ibmBpmUtilsProvider;

  public IbmBpmUserTaskServiceEntryInterceptor_Factory(
      MembersInjector<IbmBpmUserTaskServiceEntryInterceptor>
          ibmBpmUserTaskServiceEntryInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<IbmBpmUserTaskThreadLocalHolder> threadUtilProvider,
      Provider<IbmBpmUserTaskBTNamingConfiguration> btNamingConfigurationProvider,
      Provider<IbmBpmDataCollectorConfiguration> dataCollectorConfigurationProvider,
      Provider<IbmBpmUtils> ibmBpmUtilsProvider) {
    // These asserts run only when assertions are enabled; otherwise a null provider is stored and
    // fails later, at the first get().
    assert ibmBpmUserTaskServiceEntryInterceptorMembersInjector != null;
    this.ibmBpmUserTaskServiceEntryInterceptorMembersInjector =
        ibmBpmUserTaskServiceEntryInterceptorMembersInjector;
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
  public IbmBpmUserTaskServiceEntryInterceptor get() {
    // Arguments are fetched in the interceptor constructor's parameter order: args, config
    // manager, thread-local holder, naming configuration, data collector configuration, utils. The
    // injector then fills members on the finished object, and that same object is returned.
    return MembersInjectors.injectMembers(
        ibmBpmUserTaskServiceEntryInterceptorMembersInjector,
        new IbmBpmUserTaskServiceEntryInterceptor(
            argsProvider.get(),
            configManagerProvider.get(),
            threadUtilProvider.get(),
            btNamingConfigurationProvider.get(),
            dataCollectorConfigurationProvider.get(),
            ibmBpmUtilsProvider.get()));
  }

  /**
   * Static entry point that takes exactly the constructor's arguments and returns a new factory.
   */
  public static Factory<IbmBpmUserTaskServiceEntryInterceptor> create(
      MembersInjector<IbmBpmUserTaskServiceEntryInterceptor>
          ibmBpmUserTaskServiceEntryInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<IbmBpmUserTaskThreadLocalHolder> threadUtilProvider,
      Provider<IbmBpmUserTaskBTNamingConfiguration> btNamingConfigurationProvider,
      Provider<IbmBpmDataCollectorConfiguration> dataCollectorConfigurationProvider,
      Provider<IbmBpmUtils> ibmBpmUtilsProvider) {
    return new IbmBpmUserTaskServiceEntryInterceptor_Factory(
        ibmBpmUserTaskServiceEntryInterceptorMembersInjector,
        argsProvider,
        configManagerProvider,
        threadUtilProvider,
        btNamingConfigurationProvider,
        dataCollectorConfigurationProvider,
        ibmBpmUtilsProvider);
  }
}
