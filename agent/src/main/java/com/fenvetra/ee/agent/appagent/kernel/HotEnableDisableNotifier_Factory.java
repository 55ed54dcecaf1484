/*
 * Builds HotEnableDisableNotifier instances for the injection framework: get() calls the public
 * no-argument constructor, passes the new object through the stored members injector, and returns
 * what MembersInjectors.injectMembers hands back.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class HotEnableDisableNotifier_Factory implements Factory<HotEnableDisableNotifier> {
  private final MembersInjector<HotEnableDisableNotifier> hotEnableDisableNotifierMembersInjector;

  public HotEnableDisableNotifier_Factory(
      MembersInjector<HotEnableDisableNotifier> hotEnableDisableNotifierMembersInjector) {
    // This null check runs only when the JVM has assertions enabled.
    assert hotEnableDisableNotifierMembersInjector != null;
    this.hotEnableDisableNotifierMembersInjector = hotEnableDisableNotifierMembersInjector;
  }

  @Override
  public HotEnableDisableNotifier get() {
    // Every call creates a fresh notifier; this factory keeps no instance between calls.
    return MembersInjectors.injectMembers(
        hotEnableDisableNotifierMembersInjector, new HotEnableDisableNotifier());
  }

  public static Factory<HotEnableDisableNotifier> create(
      MembersInjector<HotEnableDisableNotifier> hotEnableDisableNotifierMembersInjector) {
    return new HotEnableDisableNotifier_Factory(hotEnableDisableNotifierMembersInjector);
  }
}
