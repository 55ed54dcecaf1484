/*
 * Builds an ExitCallRegistry on demand from three injected providers, through Dagger's Factory
 * interface. The constructor only stores the providers. Each get() asks every provider for an
 * instance and passes the three, in order, to a new ExitCallRegistry, so no registry is cached
 * here. create is a static shorthand for the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTOverflowCounter;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ExitCallRegistry_Factory implements Factory<ExitCallRegistry> {
  private final javax.inject.Provider<EventHandler> eventHandlerProvider;
  private final javax.inject.Provider<IConfigManager> configManagerProvider;
  private final javax.inject.Provider<BTOverflowCounter> btOverflowCounterProvider;

  public ExitCallRegistry_Factory(
      Provider<EventHandler> eventHandlerProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<BTOverflowCounter> btOverflowCounterProvider) {
    // These null checks run only when the JVM has assertions enabled; otherwise a null provider
    // fails later, in get().
    assert eventHandlerProvider != null;
    this.eventHandlerProvider = eventHandlerProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert btOverflowCounterProvider != null;
    this.btOverflowCounterProvider = btOverflowCounterProvider;
  }

  @Override
  public ExitCallRegistry get() {
    return new ExitCallRegistry(
        eventHandlerProvider.get(),
        configManagerProvider.get(),
        btOverflowCounterProvider.get());
  }

  public static Factory<ExitCallRegistry> create(
      Provider<EventHandler> eventHandlerProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<BTOverflowCounter> btOverflowCounterProvider) {
    return new ExitCallRegistry_Factory(
        eventHandlerProvider, configManagerProvider, btOverflowCounterProvider);
  }
}
