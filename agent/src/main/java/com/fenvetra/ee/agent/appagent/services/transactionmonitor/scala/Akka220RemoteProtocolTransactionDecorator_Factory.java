/*
 * Supplies Akka220RemoteProtocolTransactionDecorator instances to a Dagger graph. Each get() asks
 * the providers for a ThreadLocalManager and an AkkaConfiguration and passes them to the
 * constructor. It then applies the members injector to the new object and returns it. This factory
 * keeps nothing between calls, so a single shared instance depends on the scoping applied around
 * it. The static create method only wraps the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akka.AkkaConfiguration;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class Akka220RemoteProtocolTransactionDecorator_Factory implements Factory<Akka220RemoteProtocolTransactionDecorator> {
  private final MembersInjector<Akka220RemoteProtocolTransactionDecorator> akka220RemoteProtocolTransactionDecoratorMembersInjector;
  private final Provider<ThreadLocalManager> threadLocalManagerProvider;
  private final Provider<AkkaConfiguration> akkaConfigurationProvider;

  /**
   * These asserts check for null only when assertions are enabled; without them, a null provider
   * is stored and only fails when get() dereferences it.
   */
  public Akka220RemoteProtocolTransactionDecorator_Factory(MembersInjector<Akka220RemoteProtocolTransactionDecorator> akka220RemoteProtocolTransactionDecoratorMembersInjector, Provider<ThreadLocalManager> threadLocalManagerProvider, Provider<AkkaConfiguration> akkaConfigurationProvider) {  
    assert akka220RemoteProtocolTransactionDecoratorMembersInjector != null;
    this.akka220RemoteProtocolTransactionDecoratorMembersInjector = akka220RemoteProtocolTransactionDecoratorMembersInjector;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
    assert akkaConfigurationProvider != null;
    this.akkaConfigurationProvider = akkaConfigurationProvider;
  }

  @Override public Akka220RemoteProtocolTransactionDecorator get() {  
    // The constructor receives both dependencies first, then member injection runs on the same
    // instance that is returned.
    return MembersInjectors.injectMembers(akka220RemoteProtocolTransactionDecoratorMembersInjector, new Akka220RemoteProtocolTransactionDecorator(threadLocalManagerProvider.get(), akkaConfigurationProvider.get()));
  }

  public static Factory<Akka220RemoteProtocolTransactionDecorator> create(MembersInjector<Akka220RemoteProtocolTransactionDecorator> akka220RemoteProtocolTransactionDecoratorMembersInjector, Provider<ThreadLocalManager> threadLocalManagerProvider, Provider<AkkaConfiguration> akkaConfigurationProvider) {  
    return new Akka220RemoteProtocolTransactionDecorator_Factory(akka220RemoteProtocolTransactionDecoratorMembersInjector, threadLocalManagerProvider, akkaConfigurationProvider);
  }
}
