/*
 * Dagger factory that builds a SpringBatchConstructorArgs on each get() call, asking its provider
 * for the entry interceptor at that moment. Nothing is cached here.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.batch;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SpringBatchConstructorArgs_Factory implements Factory<SpringBatchConstructorArgs> {
  private final Provider<SpringBatchEntryInterceptor> springBatchEntryInterceptorProvider;
  
  public SpringBatchConstructorArgs_Factory(
      Provider<SpringBatchEntryInterceptor> springBatchEntryInterceptorProvider) {
    // Active only with -ea; without it, a null provider surfaces as a NullPointerException in
    // get().
    assert springBatchEntryInterceptorProvider != null;
    this.springBatchEntryInterceptorProvider = springBatchEntryInterceptorProvider;
  }

  @Override
  public SpringBatchConstructorArgs get() {    
    return new SpringBatchConstructorArgs(
        springBatchEntryInterceptorProvider.get());
  }

  /**
   * Static equivalent of the constructor that returns the factory typed as the Factory interface.
   */
  public static Factory<SpringBatchConstructorArgs> create(
      Provider<SpringBatchEntryInterceptor> springBatchEntryInterceptorProvider) {    
    return new SpringBatchConstructorArgs_Factory(springBatchEntryInterceptorProvider);
  }
}
