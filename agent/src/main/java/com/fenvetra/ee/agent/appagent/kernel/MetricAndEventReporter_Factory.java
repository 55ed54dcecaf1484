package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler;
import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricHandler;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds MetricAndEventReporter instances from two providers, fetching a fresh handler from each
 * provider on every get call.
 */
public final class MetricAndEventReporter_Factory implements Factory<MetricAndEventReporter> {
  private final Provider<MetricHandler> metricHandlerProvider;
  private final Provider<EventHandler> eventHandlerProvider;

  public MetricAndEventReporter_Factory(
      Provider<MetricHandler> metricHandlerProvider,
      Provider<EventHandler> eventHandlerProvider) {  
    // The null checks run only when assertions are enabled with -ea.
    assert metricHandlerProvider != null;
    this.metricHandlerProvider = metricHandlerProvider;
    assert eventHandlerProvider != null;
    this.eventHandlerProvider = eventHandlerProvider;
  }

  @Override
  public MetricAndEventReporter get() {    
    // Creates a new reporter per call; keeping a single shared instance is left to the component
    // that uses this factory.
    return new MetricAndEventReporter(
        metricHandlerProvider.get(), eventHandlerProvider.get());
  }

  /**
   * Static shortcut equivalent to calling the constructor.
   */
  public static Factory<MetricAndEventReporter> create(
      Provider<MetricHandler> metricHandlerProvider,
      Provider<EventHandler> eventHandlerProvider) {  
    return new MetricAndEventReporter_Factory(metricHandlerProvider, eventHandlerProvider);
  }
}
