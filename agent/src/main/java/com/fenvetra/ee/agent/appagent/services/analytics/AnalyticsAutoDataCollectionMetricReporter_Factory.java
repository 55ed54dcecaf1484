/*
 * Builds an AnalyticsAutoDataCollectionMetricReporter from three injected providers. The providers
 * are held as given and resolved only when get() runs, so each dependency is fetched at
 * construction of the reporter rather than at construction of this factory.
 */
package com.fenvetra.ee.agent.appagent.services.analytics;

import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AnalyticsAutoDataCollectionMetricReporter_Factory implements Factory<AnalyticsAutoDataCollectionMetricReporter> {
  private final Provider<MetricHandler> metricHandlerProvider;

  private final Provider<IConfigManager> configManagerProvider;

  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  public AnalyticsAutoDataCollectionMetricReporter_Factory(
      Provider<MetricHandler> metricHandlerProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider) {
    // These asserts only run when the JVM has assertions enabled; otherwise a null provider
    // surfaces as a NullPointerException on the first get().
    assert metricHandlerProvider != null;
    this.metricHandlerProvider = metricHandlerProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
  }

  @Override
  public AnalyticsAutoDataCollectionMetricReporter get() {
    // Nothing is cached here: two calls yield two reporters, each with its own pair of data
    // holders and their own lazily created aggregators.
    return new AnalyticsAutoDataCollectionMetricReporter(
        metricHandlerProvider.get(), configManagerProvider.get(), threadLocalManagerProvider.get());
  }

  /**
   * Static entry point that does the same as the constructor but is typed as Factory.
   */
  public static Factory<AnalyticsAutoDataCollectionMetricReporter> create(
      Provider<MetricHandler> metricHandlerProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider) {
    return new AnalyticsAutoDataCollectionMetricReporter_Factory(
        metricHandlerProvider, configManagerProvider, threadLocalManagerProvider);
  }
}
