/*
 * Builds WSO2HttpExitEndInterceptor objects for Dagger. The constructor stores a members injector
 * and four providers. Each get() takes one value from each provider, in the order of the
 * interceptor constructor's parameters: constructor args, async exit registrar, data scrubber,
 * then registration-info registry. It builds the interceptor, runs the members injector on it and
 * returns it. The interceptor reads its registration info from the registry inside its own
 * constructor, so the registry provider must already return a usable registry when get() runs.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class WSO2HttpExitEndInterceptor_Factory implements Factory<WSO2HttpExitEndInterceptor> {
  private final MembersInjector<WSO2HttpExitEndInterceptor> wSO2HttpExitEndInterceptorMembersInjector;
  private final Provider<AFTEPConstructorArgs> argsProvider;
  private final Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider;
  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;
  /**
   * Supplies the registry the interceptor queries once at construction for its WSO2 registration
   * info.
   */
  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;

  public WSO2HttpExitEndInterceptor_Factory(
      MembersInjector<WSO2HttpExitEndInterceptor> wSO2HttpExitEndInterceptorMembersInjector, 
      Provider<AFTEPConstructorArgs> argsProvider, 
      Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider, 
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider, 
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider) {  
    // Java asserts, active only with -ea; otherwise a null provider is stored and fails when get()
    // calls it.
    assert wSO2HttpExitEndInterceptorMembersInjector != null;
    this.wSO2HttpExitEndInterceptorMembersInjector = wSO2HttpExitEndInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert asyncExitADDRegistrarProvider != null;
    this.asyncExitADDRegistrarProvider = asyncExitADDRegistrarProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
    assert asyncExitADDRegInfoRegistryProvider != null;
    this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
  }

  @Override
  public WSO2HttpExitEndInterceptor get() {
    // Provider calls run left to right before the constructor, and member injection happens only
    // after the object exists.
    return MembersInjectors.injectMembers(
        wSO2HttpExitEndInterceptorMembersInjector, new WSO2HttpExitEndInterceptor(
            argsProvider.get(), 
            asyncExitADDRegistrarProvider.get(), 
            sensitiveDataScrubberProvider.get(), 
            asyncExitADDRegInfoRegistryProvider.get()));
  }

  /**
   * Static form of the constructor with identical parameters, returning the factory typed only as
   * Factory.
   */
  public static Factory<WSO2HttpExitEndInterceptor> create(
      MembersInjector<WSO2HttpExitEndInterceptor> wSO2HttpExitEndInterceptorMembersInjector, 
      Provider<AFTEPConstructorArgs> argsProvider, 
      Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider, 
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider, 
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider) {  
    return new WSO2HttpExitEndInterceptor_Factory(
        wSO2HttpExitEndInterceptorMembersInjector, 
        argsProvider, 
        asyncExitADDRegistrarProvider, 
        sensitiveDataScrubberProvider, 
        asyncExitADDRegInfoRegistryProvider);
  }
}
