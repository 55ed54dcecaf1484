package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class SynapseContextCloneInterceptor_Factory implements Factory<SynapseContextCloneInterceptor> {
  private final MembersInjector<SynapseContextCloneInterceptor> synapseContextCloneInterceptorMembersInjector;

  public SynapseContextCloneInterceptor_Factory(
      MembersInjector<SynapseContextCloneInterceptor> synapseContextCloneInterceptorMembersInjector) {
    // These null checks run only when the JVM has assertions enabled; otherwise a null injector is
    // stored unchecked.
    assert synapseContextCloneInterceptorMembersInjector != null;
    this.synapseContextCloneInterceptorMembersInjector = synapseContextCloneInterceptorMembersInjector;
  }

  @Override
  public SynapseContextCloneInterceptor get() {
    // Each call builds a new instance, and this factory itself keeps none.
    return MembersInjectors.injectMembers(
        synapseContextCloneInterceptorMembersInjector, new SynapseContextCloneInterceptor());
  }

  public static Factory<SynapseContextCloneInterceptor> create(
      MembersInjector<SynapseContextCloneInterceptor> synapseContextCloneInterceptorMembersInjector) {
    // A static helper that does the same as calling the constructor directly.
    return new SynapseContextCloneInterceptor_Factory(synapseContextCloneInterceptorMembersInjector);
  }
}
