/*
 * Supplies SpringBatchTransactionAcceptor instances. Each one is constructed from the monitoring
 * service and configuration providers, and the members injector is run over it before it is
 * returned. The constructor receives the two declared dependencies, and the members-injection step
 * handles anything annotated for field or method injection, which the constructor does not reach.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.batch;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class SpringBatchTransactionAcceptor_Factory implements Factory<SpringBatchTransactionAcceptor> {
  private final MembersInjector<SpringBatchTransactionAcceptor> springBatchTransactionAcceptorMembersInjector;
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;
  private final Provider<SpringBatchConfiguration> springBatchConfigurationProvider;

  public SpringBatchTransactionAcceptor_Factory(
      MembersInjector<SpringBatchTransactionAcceptor> springBatchTransactionAcceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<SpringBatchConfiguration> springBatchConfigurationProvider) {  
    // These checks run only with assertions enabled; otherwise a null argument is stored and
    // surfaces at get.
    assert springBatchTransactionAcceptorMembersInjector != null;
    this.springBatchTransactionAcceptorMembersInjector = springBatchTransactionAcceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert springBatchConfigurationProvider != null;
    this.springBatchConfigurationProvider = springBatchConfigurationProvider;
  }

  @Override
  public SpringBatchTransactionAcceptor get() {    
    // Construction comes first and member injection second, so injected members are unset while
    // the constructor runs and become available only afterwards; each get yields a new acceptor.
    return MembersInjectors.injectMembers(springBatchTransactionAcceptorMembersInjector, new SpringBatchTransactionAcceptor(
        transactionMonitoringServiceProvider.get(), 
        springBatchConfigurationProvider.get()));
  }

  /**
   * Static entry point with the same arguments as the constructor, returned as the declared
   * Factory type.
   */
  public static Factory<SpringBatchTransactionAcceptor> create(
      MembersInjector<SpringBatchTransactionAcceptor> springBatchTransactionAcceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<SpringBatchConfiguration> springBatchConfigurationProvider) {
    return new SpringBatchTransactionAcceptor_Factory(
        springBatchTransactionAcceptorMembersInjector, 
        transactionMonitoringServiceProvider, 
        springBatchConfigurationProvider);
  }
}
