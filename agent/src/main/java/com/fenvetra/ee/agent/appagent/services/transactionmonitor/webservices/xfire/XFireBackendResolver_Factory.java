/*
 * A Dagger factory for XFireBackendResolver. Each get() builds a resolver with the no-argument
 * constructor and then applies the members injector, so any injected fields or methods are set
 * after construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.xfire;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

/**
 * A {@link Factory} implementation for {@link XFireBackendResolver}.
 */
public final class XFireBackendResolver_Factory implements Factory<XFireBackendResolver> {
  private final MembersInjector<XFireBackendResolver> xFireBackendResolverMembersInjector;

  public XFireBackendResolver_Factory(
      MembersInjector<XFireBackendResolver> xFireBackendResolverMembersInjector) {
    // This null check runs only with assertions enabled.
    assert xFireBackendResolverMembersInjector != null;
    this.xFireBackendResolverMembersInjector = xFireBackendResolverMembersInjector;
  }

  @Override
  public XFireBackendResolver get() {
    return MembersInjectors.injectMembers(
        xFireBackendResolverMembersInjector, new XFireBackendResolver());
  }

  public static Factory<XFireBackendResolver> create(
      MembersInjector<XFireBackendResolver> xFireBackendResolverMembersInjector) {
    // create just wraps the constructor. Callers keep the returned factory and call get() each
    // time they need an instance.
    return new XFireBackendResolver_Factory(xFireBackendResolverMembersInjector);
  }
}
