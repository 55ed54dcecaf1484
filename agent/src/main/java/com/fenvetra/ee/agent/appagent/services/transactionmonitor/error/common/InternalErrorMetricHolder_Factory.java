/*
 * Supplies InternalErrorMetricHolder instances for injection: each get() reads a
 * MetricGenerationServiceFactory from the stored provider and builds a new holder from it, and
 * create is a static shortcut for the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricGenerationServiceFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class InternalErrorMetricHolder_Factory implements Factory<InternalErrorMetricHolder> {
  private final Provider<MetricGenerationServiceFactory> metricGenerationServiceFactoryProvider;

  public InternalErrorMetricHolder_Factory(
      Provider<MetricGenerationServiceFactory> metricGenerationServiceFactoryProvider) {
    // With assertions enabled, a null provider fails here rather than at the first get().
    assert metricGenerationServiceFactoryProvider != null;
    this.metricGenerationServiceFactoryProvider = metricGenerationServiceFactoryProvider;
  }

  @Override
  public InternalErrorMetricHolder get() {
    return new InternalErrorMetricHolder(metricGenerationServiceFactoryProvider.get());
  }

  public static Factory<InternalErrorMetricHolder> create(
      Provider<MetricGenerationServiceFactory> metricGenerationServiceFactoryProvider) {
    return new InternalErrorMetricHolder_Factory(metricGenerationServiceFactoryProvider);
  }
}
