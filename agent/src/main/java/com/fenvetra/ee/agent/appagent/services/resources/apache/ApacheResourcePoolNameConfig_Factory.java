/*
 * Dagger factory for ApacheResourcePoolNameConfig: get() builds a fresh instance with the
 * no-argument constructor, then runs the stored members injector on it. The class's @Singleton
 * scope is not enforced here, so any caching has to come from whatever wraps this factory.
 */
package com.fenvetra.ee.agent.appagent.services.resources.apache;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class ApacheResourcePoolNameConfig_Factory implements Factory<ApacheResourcePoolNameConfig> {
  private final MembersInjector<ApacheResourcePoolNameConfig> apacheResourcePoolNameConfigMembersInjector;

  public ApacheResourcePoolNameConfig_Factory(
      MembersInjector<ApacheResourcePoolNameConfig> apacheResourcePoolNameConfigMembersInjector) {  
    // Checked only when assertions are enabled.
    assert apacheResourcePoolNameConfigMembersInjector != null;
    this.apacheResourcePoolNameConfigMembersInjector = apacheResourcePoolNameConfigMembersInjector;
  }

  @Override
  public ApacheResourcePoolNameConfig get() {
    return MembersInjectors.injectMembers(
        apacheResourcePoolNameConfigMembersInjector, new ApacheResourcePoolNameConfig());
  }

  public static Factory<ApacheResourcePoolNameConfig> create(
      MembersInjector<ApacheResourcePoolNameConfig> apacheResourcePoolNameConfigMembersInjector) {  
    return new ApacheResourcePoolNameConfig_Factory(apacheResourcePoolNameConfigMembersInjector);
  }
}
