/*
 * Dagger factory that builds an RMIExitPointDelegate from a provided JRMPBackendResolver and then
 * runs member injection on it. The constructor asserts that both dependencies are non-null, which
 * is checked only when assertions are enabled. Each call to get fetches a resolver from the
 * provider and builds a new delegate.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.sun.jrmp.JRMPBackendResolver;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

/**
 * {@link Factory} to create a RMIExitPointDelegate object.
 */
public final class RMIExitPointDelegate_Factory implements Factory<RMIExitPointDelegate> {
  private final MembersInjector<RMIExitPointDelegate> rMIExitPointDelegateMembersInjector;
  private final Provider<JRMPBackendResolver> jrmpBackendResolverProvider;

  public RMIExitPointDelegate_Factory(
      MembersInjector<RMIExitPointDelegate> rMIExitPointDelegateMembersInjector,
      Provider<JRMPBackendResolver> jrmpBackendResolverProvider) {
    assert rMIExitPointDelegateMembersInjector != null;
    this.rMIExitPointDelegateMembersInjector = rMIExitPointDelegateMembersInjector;
    assert jrmpBackendResolverProvider != null;
    this.jrmpBackendResolverProvider = jrmpBackendResolverProvider;
  }

  @Override
  public RMIExitPointDelegate get() {
    // Member injection runs after construction, and the instance it returns is what get yields.
    return MembersInjectors.injectMembers(
        rMIExitPointDelegateMembersInjector,
        new RMIExitPointDelegate(jrmpBackendResolverProvider.get()));
  }

  public static Factory<RMIExitPointDelegate> create(
      MembersInjector<RMIExitPointDelegate> rMIExitPointDelegateMembersInjector,
      Provider<JRMPBackendResolver> jrmpBackendResolverProvider) {
    return new RMIExitPointDelegate_Factory(
        rMIExitPointDelegateMembersInjector, jrmpBackendResolverProvider);
  }
}
