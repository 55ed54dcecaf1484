/*
 * Dagger factory for SpringBatchEntryInterceptor. On each get() it constructs a new instance with
 * an acceptor from its provider, then runs the members injector over that instance to fill any
 * injectable fields or methods declared on it or its supertypes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.batch;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class SpringBatchEntryInterceptor_Factory implements Factory<SpringBatchEntryInterceptor> {
  private final MembersInjector<SpringBatchEntryInterceptor> springBatchEntryInterceptorMembersInjector;
  private final Provider<SpringBatchTransactionAcceptor> springBatchTransactionAcceptorProvider;
  
  public SpringBatchEntryInterceptor_Factory(
      MembersInjector<SpringBatchEntryInterceptor> springBatchEntryInterceptorMembersInjector,
      Provider<SpringBatchTransactionAcceptor> springBatchTransactionAcceptorProvider) {    
    // Both null checks run only when assertions are enabled; otherwise a null argument fails later
    // inside get().
    assert springBatchEntryInterceptorMembersInjector != null;
    this.springBatchEntryInterceptorMembersInjector = springBatchEntryInterceptorMembersInjector;
    assert springBatchTransactionAcceptorProvider != null;
    this.springBatchTransactionAcceptorProvider = springBatchTransactionAcceptorProvider;
  }

  @Override
  public SpringBatchEntryInterceptor get() {    
    // Construction comes first and members injection second; injectMembers returns the same
    // instance it was given, fully injected.
    return MembersInjectors.injectMembers(springBatchEntryInterceptorMembersInjector, new SpringBatchEntryInterceptor(
        springBatchTransactionAcceptorProvider.get()));
  }

  public static Factory<SpringBatchEntryInterceptor> create(
      MembersInjector<SpringBatchEntryInterceptor> springBatchEntryInterceptorMembersInjector,
      Provider<SpringBatchTransactionAcceptor> springBatchTransactionAcceptorProvider) {    
    return new SpringBatchEntryInterceptor_Factory(springBatchEntryInterceptorMembersInjector, springBatchTransactionAcceptorProvider);
  }
}
