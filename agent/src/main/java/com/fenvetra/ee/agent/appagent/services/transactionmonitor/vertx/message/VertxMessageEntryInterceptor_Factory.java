/*
 * Dagger factory that constructs VertxMessageEntryInterceptor from the args and configuration
 * providers, then runs the members injector on the new instance before returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class VertxMessageEntryInterceptor_Factory implements Factory<VertxMessageEntryInterceptor> {  
  private final MembersInjector<VertxMessageEntryInterceptor> vertxMessageEntryInterceptorMembersInjector;  
  private final Provider<ATEPConstructorArgs> argsProvider;  
  private final Provider<VertxMessageEntryConfiguration> configurationProvider;  
  
  public VertxMessageEntryInterceptor_Factory(MembersInjector<VertxMessageEntryInterceptor> vertxMessageEntryInterceptorMembersInjector, Provider<ATEPConstructorArgs> argsProvider, Provider<VertxMessageEntryConfiguration> configurationProvider) {  
    // These asserts only check for null when the JVM runs with assertions enabled.
    assert vertxMessageEntryInterceptorMembersInjector != null;  
    this.vertxMessageEntryInterceptorMembersInjector = vertxMessageEntryInterceptorMembersInjector;  
    assert argsProvider != null;  
    this.argsProvider = argsProvider;  
    assert configurationProvider != null;  
    this.configurationProvider = configurationProvider;  
  }  
  
  @Override 
  public VertxMessageEntryInterceptor get() {  
    // Each get call fetches fresh values from both providers and builds a new interceptor. Members
    // injection runs after the constructor, so anything it sets cannot be used inside the
    // constructor.
    return MembersInjectors.injectMembers(vertxMessageEntryInterceptorMembersInjector, new VertxMessageEntryInterceptor(argsProvider.get(), configurationProvider.get()));  
  }  

  /**
   * Static entry point that wraps the three arguments in a new factory; no interceptor is built
   * until get is called.
   */
  public static Factory<VertxMessageEntryInterceptor> create(MembersInjector<VertxMessageEntryInterceptor> vertxMessageEntryInterceptorMembersInjector, Provider<ATEPConstructorArgs> argsProvider, Provider<VertxMessageEntryConfiguration> configurationProvider) {
    return new VertxMessageEntryInterceptor_Factory(vertxMessageEntryInterceptorMembersInjector, argsProvider, configurationProvider);  
  } }
