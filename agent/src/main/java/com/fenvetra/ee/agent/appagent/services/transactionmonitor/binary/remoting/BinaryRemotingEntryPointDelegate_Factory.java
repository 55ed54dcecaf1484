/*
 * Builds BinaryRemotingEntryPointDelegate instances for Dagger. Each get() wraps the
 * TransactionMonitoringService provider in a lazy holder, constructs a new delegate around it and
 * then runs the members injector on that delegate.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class BinaryRemotingEntryPointDelegate_Factory implements Factory<BinaryRemotingEntryPointDelegate> {
  private final MembersInjector<BinaryRemotingEntryPointDelegate>
      binaryRemotingEntryPointDelegateMembersInjector;
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

  public BinaryRemotingEntryPointDelegate_Factory(
      MembersInjector<BinaryRemotingEntryPointDelegate>
          binaryRemotingEntryPointDelegateMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider) {
    // These null checks are Java asserts, so they run only when assertions are enabled in the JVM.
    assert binaryRemotingEntryPointDelegateMembersInjector != null;
    this.binaryRemotingEntryPointDelegateMembersInjector =
        binaryRemotingEntryPointDelegateMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
  }

  @Override
  public BinaryRemotingEntryPointDelegate get() {
    // DoubleCheck.lazy queries the provider at most once per delegate and caches the result. Each
    // call to get() builds a new delegate of its own.
    return MembersInjectors.injectMembers(
        binaryRemotingEntryPointDelegateMembersInjector,
        new BinaryRemotingEntryPointDelegate(
            DoubleCheck.lazy(transactionMonitoringServiceProvider)));
  }

  /**
   * Static entry point that simply passes both arguments to the constructor.
   */
  public static Factory<BinaryRemotingEntryPointDelegate> create(
      MembersInjector<BinaryRemotingEntryPointDelegate>
          binaryRemotingEntryPointDelegateMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider) {
    return new BinaryRemotingEntryPointDelegate_Factory(
        binaryRemotingEntryPointDelegateMembersInjector, transactionMonitoringServiceProvider);
  }
}
