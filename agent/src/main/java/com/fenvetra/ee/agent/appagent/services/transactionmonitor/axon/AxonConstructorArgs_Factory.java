/*
 * Implements Dagger's Factory for AxonConstructorArgs: the four interceptor providers are stored
 * at construction, and each get() pulls one interceptor from every provider and passes them to the
 * AxonConstructorArgs constructor in its parameter order. create() is a static shorthand that
 * returns the same kind of factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AxonConstructorArgs_Factory implements Factory<AxonConstructorArgs> {
  private final Provider<Axon31xEntryInterceptor> axon31xEntryInterceptorProvider;

  private final Provider<Axon24xEntryInterceptor> axon24xEntryInterceptorProvider;
  
  private final Provider<Axon31xExitInterceptor> axon31xExitInterceptorProvider;

  private final Provider<Axon24xExitInterceptor> axon24xExitInterceptorProvider;

  public AxonConstructorArgs_Factory(Provider<Axon31xEntryInterceptor> axon31xEntryInterceptorProvider,
  		Provider<Axon24xEntryInterceptor> axon24xEntryInterceptorProvider,
  		Provider<Axon31xExitInterceptor> axon31xExitInterceptorProvider,
  		Provider<Axon24xExitInterceptor> axon24xExitInterceptorProvider) {
    // These asserts only run when the JVM has assertions enabled; otherwise a null provider is
    // stored and the failure shows up only when get() calls it.
    assert axon31xEntryInterceptorProvider != null;
    this.axon31xEntryInterceptorProvider = axon31xEntryInterceptorProvider;
    
    assert axon24xEntryInterceptorProvider != null;
    this.axon24xEntryInterceptorProvider = axon24xEntryInterceptorProvider;
    
    assert axon31xExitInterceptorProvider != null;
    this.axon31xExitInterceptorProvider = axon31xExitInterceptorProvider;
    
    assert axon24xExitInterceptorProvider != null;
    this.axon24xExitInterceptorProvider = axon24xExitInterceptorProvider;
  }

  @Override
  public AxonConstructorArgs get() {
    // Each call builds a new holder; whether the interceptors inside are new or shared depends on
    // how the providers themselves are scoped.
    return new AxonConstructorArgs(axon31xEntryInterceptorProvider.get(), axon24xEntryInterceptorProvider.get()
    		, axon31xExitInterceptorProvider.get(), axon24xExitInterceptorProvider.get());
  }

  /**
   * Same as calling the constructor, typed as the Factory interface.
   */
  public static Factory<AxonConstructorArgs> create(Provider<Axon31xEntryInterceptor> axon31xEntryInterceptorProvider,
  		Provider<Axon24xEntryInterceptor> axon24xEntryInterceptorProvider
  		, Provider<Axon31xExitInterceptor> axon31xExitInterceptorProvider
  		,  Provider<Axon24xExitInterceptor> axon24xExitInterceptorProvider) {
    return new AxonConstructorArgs_Factory(axon31xEntryInterceptorProvider, axon24xEntryInterceptorProvider
    		, axon31xExitInterceptorProvider, axon24xExitInterceptorProvider);
  }
}
