/*
 * Builds AxisBackendResolver instances for dependency injection. get() calls the no-argument
 * constructor, then passes the new object through the stored members injector before returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class AxisBackendResolver_Factory implements Factory<AxisBackendResolver> {
  private final MembersInjector<AxisBackendResolver> axisBackendResolverMembersInjector;

  public AxisBackendResolver_Factory(MembersInjector<AxisBackendResolver> axisBackendResolverMembersInjector) {
    // The assert is only checked when the JVM runs with assertions enabled.
    assert axisBackendResolverMembersInjector != null;
    this.axisBackendResolverMembersInjector = axisBackendResolverMembersInjector;
  }

  @Override
  public AxisBackendResolver get() {
    return MembersInjectors.injectMembers(axisBackendResolverMembersInjector, new AxisBackendResolver());
  }

  /**
   * Each call returns a fresh factory, and every get() on that factory builds a new resolver.
   */
  public static Factory<AxisBackendResolver> create(MembersInjector<AxisBackendResolver> axisBackendResolverMembersInjector) {
    return new AxisBackendResolver_Factory(axisBackendResolverMembersInjector);
  }
}
