/*
 * Creates Axis2BackendResolver objects for injection: get() calls the no-argument constructor,
 * then runs the members injector on the result before returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2.request;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class Axis2BackendResolver_Factory implements Factory<Axis2BackendResolver> {
    private final MembersInjector<Axis2BackendResolver> axis2BackendResolverMembersInjector;

    public Axis2BackendResolver_Factory(MembersInjector<Axis2BackendResolver> axis2BackendResolverMembersInjector) {  
    // Checked only with assertions enabled, so a null injector is otherwise kept and fails only
    // when get() uses it.
    assert axis2BackendResolverMembersInjector != null;
    this.axis2BackendResolverMembersInjector = axis2BackendResolverMembersInjector;
  }

  @Override
  public Axis2BackendResolver get() {
    return MembersInjectors.injectMembers(axis2BackendResolverMembersInjector, new Axis2BackendResolver());
  }

  public static Factory<Axis2BackendResolver> create(
      MembersInjector<Axis2BackendResolver> axis2BackendResolverMembersInjector) {
    return new Axis2BackendResolver_Factory(axis2BackendResolverMembersInjector);
  }
}
