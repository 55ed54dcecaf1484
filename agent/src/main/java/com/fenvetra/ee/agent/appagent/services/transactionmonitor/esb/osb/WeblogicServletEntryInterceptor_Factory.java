/*
 * Builds WeblogicServletEntryInterceptor instances for Dagger wiring. Each get() call takes the
 * constructor arguments from three providers, constructs the interceptor, and then runs the
 * members injector on it before returning. Every call creates a new object, so the single instance
 * implied by the class's @Singleton annotation depends on how the object graph wraps this factory.
 * create is a static alias for the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class WeblogicServletEntryInterceptor_Factory implements Factory<WeblogicServletEntryInterceptor> {
  /**
   * Runs after construction to fill injection points that the constructor does not cover.
   */
  private final MembersInjector<WeblogicServletEntryInterceptor> weblogicServletEntryInterceptorMembersInjector;
  private final Provider<ATEPConstructorArgs> argsProvider;
  private final Provider<IConfigManager> configManagerProvider;
  private final Provider<OSBWebServiceEntryConfiguration> osbWebServiceEntryConfigurationProvider;
  
  public WeblogicServletEntryInterceptor_Factory(MembersInjector<WeblogicServletEntryInterceptor> weblogicServletEntryInterceptorMembersInjector, Provider<ATEPConstructorArgs> argsProvider, Provider<IConfigManager> configManagerProvider, Provider<OSBWebServiceEntryConfiguration> osbWebServiceEntryConfigurationProvider)
  {
    // Checked only when assertions are enabled; otherwise a null provider fails at the first get()
    // call.
    assert (weblogicServletEntryInterceptorMembersInjector != null);
    this.weblogicServletEntryInterceptorMembersInjector = weblogicServletEntryInterceptorMembersInjector;
    assert (argsProvider != null);
    this.argsProvider = argsProvider;
    assert (configManagerProvider != null);
    this.configManagerProvider = configManagerProvider;
    assert (osbWebServiceEntryConfigurationProvider != null);
    this.osbWebServiceEntryConfigurationProvider = osbWebServiceEntryConfigurationProvider;
  }

  @Override
  public WeblogicServletEntryInterceptor get()
  {
    // The providers are called in the order of the interceptor's constructor parameters, and the
    // injected instance itself is returned.
    return MembersInjectors.injectMembers(this.weblogicServletEntryInterceptorMembersInjector, new WeblogicServletEntryInterceptor(this.argsProvider.get(), this.configManagerProvider.get(), this.osbWebServiceEntryConfigurationProvider.get()));
  }

  /**
   * Takes the same arguments as the constructor and returns the factory typed only as Factory.
   */
  public static Factory<WeblogicServletEntryInterceptor> create(MembersInjector<WeblogicServletEntryInterceptor> weblogicServletEntryInterceptorMembersInjector, Provider<ATEPConstructorArgs> argsProvider, Provider<IConfigManager> configManagerProvider, Provider<OSBWebServiceEntryConfiguration> osbWebServiceEntryConfigurationProvider)
  {
    return new WeblogicServletEntryInterceptor_Factory(weblogicServletEntryInterceptorMembersInjector, argsProvider, configManagerProvider, osbWebServiceEntryConfigurationProvider);
  }
}
