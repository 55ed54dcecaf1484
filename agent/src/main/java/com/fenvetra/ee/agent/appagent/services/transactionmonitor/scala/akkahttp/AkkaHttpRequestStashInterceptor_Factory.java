/*
 * Supplies AkkaHttpRequestStashInterceptor instances through Dagger's Factory interface. get()
 * builds one with the no-argument constructor and runs it through the stored members injector
 * before returning it, and create() wraps a members injector in a new factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class AkkaHttpRequestStashInterceptor_Factory implements Factory<AkkaHttpRequestStashInterceptor> {
  private final MembersInjector<AkkaHttpRequestStashInterceptor> akkaHttpRequestStashInterceptorMembersInjector;

  public AkkaHttpRequestStashInterceptor_Factory(
      MembersInjector<AkkaHttpRequestStashInterceptor> akkaHttpRequestStashInterceptorMembersInjector) {
    // The null check runs only when assertions are enabled.
    assert akkaHttpRequestStashInterceptorMembersInjector != null;
    this.akkaHttpRequestStashInterceptorMembersInjector = akkaHttpRequestStashInterceptorMembersInjector;
  }

  @Override
  public AkkaHttpRequestStashInterceptor get() {
    // Each call builds a new instance; this factory keeps none between calls.
    return MembersInjectors.injectMembers(
        akkaHttpRequestStashInterceptorMembersInjector, new AkkaHttpRequestStashInterceptor());
  }

  public static Factory<AkkaHttpRequestStashInterceptor> create(
      MembersInjector<AkkaHttpRequestStashInterceptor> akkaHttpRequestStashInterceptorMembersInjector) {
    return new AkkaHttpRequestStashInterceptor_Factory(akkaHttpRequestStashInterceptorMembersInjector);
  }
}
