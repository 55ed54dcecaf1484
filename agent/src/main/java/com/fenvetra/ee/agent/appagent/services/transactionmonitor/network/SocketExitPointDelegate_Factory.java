/*
 * Dagger factory for SocketExitPointDelegate. On each get it takes a fresh value from both
 * configuration providers, constructs the delegate and then runs the members injector over it
 * before returning it. create is the static entry that builds the factory from the same three
 * arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class SocketExitPointDelegate_Factory implements Factory<SocketExitPointDelegate> {
  private final MembersInjector<SocketExitPointDelegate> socketExitPointDelegateMembersInjector;
  private final Provider<NetVizSocketConfiguration> netVizSocketConfigurationProvider;
  private final Provider<JavaAgentSocketConfiguration> javaAgentSocketConfigurationProvider;

  public SocketExitPointDelegate_Factory(
      MembersInjector<SocketExitPointDelegate> socketExitPointDelegateMembersInjector, 
      Provider<NetVizSocketConfiguration> netVizSocketConfigurationProvider, 
      Provider<JavaAgentSocketConfiguration> javaAgentSocketConfigurationProvider) {  
    // These null checks are Java assertions, so they run only when assertions are enabled with
    // -ea. Otherwise a null argument is stored and fails later, when get dereferences it.
    assert socketExitPointDelegateMembersInjector != null;
    this.socketExitPointDelegateMembersInjector = socketExitPointDelegateMembersInjector;
    assert netVizSocketConfigurationProvider != null;
    this.netVizSocketConfigurationProvider = netVizSocketConfigurationProvider;
    assert javaAgentSocketConfigurationProvider != null;
    this.javaAgentSocketConfigurationProvider = javaAgentSocketConfigurationProvider;
  }

  @Override
  public SocketExitPointDelegate get() {  
    // Constructor injection comes first and member injection second, on the already built object.
    // The configuration providers are called in constructor parameter order.
    return MembersInjectors.injectMembers(socketExitPointDelegateMembersInjector, new SocketExitPointDelegate(netVizSocketConfigurationProvider.get(), javaAgentSocketConfigurationProvider.get()));
  }

  public static Factory<SocketExitPointDelegate> create(
      MembersInjector<SocketExitPointDelegate> socketExitPointDelegateMembersInjector, 
      Provider<NetVizSocketConfiguration> netVizSocketConfigurationProvider, 
      Provider<JavaAgentSocketConfiguration> javaAgentSocketConfigurationProvider) {  
    return new SocketExitPointDelegate_Factory(socketExitPointDelegateMembersInjector, netVizSocketConfigurationProvider, javaAgentSocketConfigurationProvider);  
  }
}
