/*
 * Dagger factory for JavaThreadPoolNameConfig: each get() builds a new config through its
 * no-argument constructor, then applies member injection, and nothing is cached here.
 */
package com.fenvetra.ee.agent.appagent.services.resources.java;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class JavaThreadPoolNameConfig_Factory implements Factory<JavaThreadPoolNameConfig> {

  private final MembersInjector<JavaThreadPoolNameConfig> javaThreadPoolNameConfigMembersInjector;

  public JavaThreadPoolNameConfig_Factory(
      MembersInjector<JavaThreadPoolNameConfig> javaThreadPoolNameConfigMembersInjector) {
    // Checked only when assertions are enabled.
    assert javaThreadPoolNameConfigMembersInjector != null;
    this.javaThreadPoolNameConfigMembersInjector = javaThreadPoolNameConfigMembersInjector;
  }

  @Override public JavaThreadPoolNameConfig get() {
    return MembersInjectors.injectMembers(
        javaThreadPoolNameConfigMembersInjector, new JavaThreadPoolNameConfig());
  }

  public static Factory<JavaThreadPoolNameConfig> create(
      MembersInjector<JavaThreadPoolNameConfig> javaThreadPoolNameConfigMembersInjector) {
    // Wraps the given members injector; no providers are needed because the config has no
    // constructor dependencies.
    return new JavaThreadPoolNameConfig_Factory(javaThreadPoolNameConfigMembersInjector);
  }
}
