/*
 * Factory that builds GlueBackEndResolver instances: each get creates a new resolver with its
 * no-argument constructor and then runs the supplied members injector on it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.glue;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class GlueBackEndResolver_Factory implements Factory<GlueBackEndResolver> {
  private final MembersInjector<GlueBackEndResolver> glueBackEndResolverMembersInjector;

  public GlueBackEndResolver_Factory(
      MembersInjector<GlueBackEndResolver> glueBackEndResolverMembersInjector) {
    // Checked only when assertions are enabled; otherwise a null injector is stored unchecked.
    assert glueBackEndResolverMembersInjector != null;
    this.glueBackEndResolverMembersInjector = glueBackEndResolverMembersInjector;
  }

  @Override
  public GlueBackEndResolver get() {
    return MembersInjectors.injectMembers(
        glueBackEndResolverMembersInjector, new GlueBackEndResolver());
  }

  /**
   * Static creation method equivalent to calling the constructor.
   */
  public static Factory<GlueBackEndResolver> create(
      MembersInjector<GlueBackEndResolver> glueBackEndResolverMembersInjector) {
    return new GlueBackEndResolver_Factory(glueBackEndResolverMembersInjector);
  }
}
