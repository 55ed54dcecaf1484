/*
 * Dagger factory for GrpcTransactionAcceptor. It stores a members injector and a
 * TransactionMonitoringService provider. Each get() call fetches the service, constructs a new
 * acceptor with it and then applies member injection to that acceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class GrpcTransactionAcceptor_Factory implements Factory<GrpcTransactionAcceptor> {
  private final MembersInjector<GrpcTransactionAcceptor> grpcTransactionAcceptorMembersInjector;
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

  public GrpcTransactionAcceptor_Factory(
      MembersInjector<GrpcTransactionAcceptor> grpcTransactionAcceptorMembersInjector, Provider<TransactionMonitoringService> transactionMonitoringServiceProvider) {  
    // These asserts reject null arguments only when the JVM runs with assertions enabled.
    // Otherwise a null provider is stored and fails only when get() calls it.
    assert grpcTransactionAcceptorMembersInjector != null;
    this.grpcTransactionAcceptorMembersInjector = grpcTransactionAcceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;  }

  @Override
  public GrpcTransactionAcceptor get() {  
    // Construction comes first, so the acceptor's constructor cannot see any members the injector
    // sets afterwards.
    return MembersInjectors.injectMembers(
        grpcTransactionAcceptorMembersInjector, new GrpcTransactionAcceptor(transactionMonitoringServiceProvider.get()));  }

  public static Factory<GrpcTransactionAcceptor> create(
      MembersInjector<GrpcTransactionAcceptor> grpcTransactionAcceptorMembersInjector, Provider<TransactionMonitoringService> transactionMonitoringServiceProvider) {
    return new GrpcTransactionAcceptor_Factory(grpcTransactionAcceptorMembersInjector, transactionMonitoringServiceProvider);
  }
}
