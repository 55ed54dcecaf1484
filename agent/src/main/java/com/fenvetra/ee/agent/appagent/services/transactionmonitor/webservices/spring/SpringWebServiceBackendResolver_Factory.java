/*
 * Builds a new SpringWebServiceBackendResolver on each get() call with the no-argument constructor
 * and passes it through the members injector before returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final  class SpringWebServiceBackendResolver_Factory implements Factory<SpringWebServiceBackendResolver> {
  private final MembersInjector<SpringWebServiceBackendResolver> springWebServiceBackendResolverMembersInjector;

  public SpringWebServiceBackendResolver_Factory(MembersInjector<SpringWebServiceBackendResolver> springWebServiceBackendResolverMembersInjector) {  
    // The null check runs only when JVM assertions are enabled.
    assert springWebServiceBackendResolverMembersInjector != null;
    this.springWebServiceBackendResolverMembersInjector = springWebServiceBackendResolverMembersInjector;
  }

  @Override
  public SpringWebServiceBackendResolver get() {
    return MembersInjectors.injectMembers(
        springWebServiceBackendResolverMembersInjector, new SpringWebServiceBackendResolver());
  }

  /**
   * Static shorthand for the constructor.
   */
  public static Factory<SpringWebServiceBackendResolver> create(MembersInjector<SpringWebServiceBackendResolver> springWebServiceBackendResolverMembersInjector) {
    return new SpringWebServiceBackendResolver_Factory(springWebServiceBackendResolverMembersInjector);
  }
}
