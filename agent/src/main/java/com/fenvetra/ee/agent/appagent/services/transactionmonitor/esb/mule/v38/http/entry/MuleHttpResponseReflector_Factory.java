/*
 * Dagger factory that builds a new MuleHttpResponseReflector on each get call and then runs the
 * supplied members injector on it. The constructor's assert rejects a null injector only when Java
 * assertions are enabled; otherwise a null is stored as given.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.v38.http.entry;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

@SuppressWarnings("uncheckedtypes")
public final class MuleHttpResponseReflector_Factory implements Factory<MuleHttpResponseReflector> {
  private final MembersInjector<MuleHttpResponseReflector> muleHttpResponseReflectorMembersInjector;

  public MuleHttpResponseReflector_Factory(MembersInjector<MuleHttpResponseReflector> muleHttpResponseReflectorMembersInjector) {  
    assert muleHttpResponseReflectorMembersInjector != null;
    this.muleHttpResponseReflectorMembersInjector = muleHttpResponseReflectorMembersInjector;
  }

  @Override
  public MuleHttpResponseReflector get() {  
    // Construction comes first, so the reflector's class list is already filled before any
    // injected members are set.
    return MembersInjectors.injectMembers(muleHttpResponseReflectorMembersInjector, new MuleHttpResponseReflector());
  }

  public static Factory<MuleHttpResponseReflector> create(MembersInjector<MuleHttpResponseReflector> muleHttpResponseReflectorMembersInjector) {  

    return new MuleHttpResponseReflector_Factory(muleHttpResponseReflectorMembersInjector);
  }
}
