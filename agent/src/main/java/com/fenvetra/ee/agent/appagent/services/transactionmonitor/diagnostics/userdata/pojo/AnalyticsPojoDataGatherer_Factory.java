/*
 * Dagger factory for AnalyticsPojoDataGatherer. Each get call takes a ThreadLocalManager from its
 * provider and passes it to the constructor. It then runs the members injector on the new object
 * before returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata.pojo;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AnalyticsPojoDataGatherer_Factory implements Factory<AnalyticsPojoDataGatherer> {
  private final MembersInjector<AnalyticsPojoDataGatherer> analyticsPojoDataGathererMembersInjector;

  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  public AnalyticsPojoDataGatherer_Factory(
      MembersInjector<AnalyticsPojoDataGatherer> analyticsPojoDataGathererMembersInjector,
      Provider<ThreadLocalManager> threadLocalManagerProvider) {
    // These null checks are Java assertions, so they run only when assertions are enabled for the
    // JVM.
    assert analyticsPojoDataGathererMembersInjector != null;
    this.analyticsPojoDataGathererMembersInjector = analyticsPojoDataGathererMembersInjector;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
  }

  @Override
  public AnalyticsPojoDataGatherer get() {
    return MembersInjectors.injectMembers(
        analyticsPojoDataGathererMembersInjector,
        new AnalyticsPojoDataGatherer(threadLocalManagerProvider.get()));
  }

  /**
   * Static entry point equivalent to calling the constructor; it does not cache the factory or any
   * instance it builds.
   */
  public static Factory<AnalyticsPojoDataGatherer> create(
      MembersInjector<AnalyticsPojoDataGatherer> analyticsPojoDataGathererMembersInjector,
      Provider<ThreadLocalManager> threadLocalManagerProvider) {
    return new AnalyticsPojoDataGatherer_Factory(
        analyticsPojoDataGathererMembersInjector, threadLocalManagerProvider);
  }
}
