/*
 * Builds an EventHandler for Dagger injection: both stored providers are queried on every get(),
 * so each call yields a new EventHandler wired to whatever EventGenerationServiceFactory and
 * EventSender those providers return at that moment.
 */
package com.fenvetra.ee.agent.appagent.kernel.controller.events;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EventHandler_Factory implements Factory<EventHandler> {
  private final Provider<EventGenerationServiceFactory> eventFactoryProvider;

  private final Provider<EventSender> eventSenderProvider;

  public EventHandler_Factory(
      Provider<EventGenerationServiceFactory> eventFactoryProvider,
      Provider<EventSender> eventSenderProvider) {
    // These null checks run only when the JVM has assertions enabled; otherwise a null provider is
    // stored and fails with a NullPointerException in get().
    assert eventFactoryProvider != null;
    this.eventFactoryProvider = eventFactoryProvider;
    assert eventSenderProvider != null;
    this.eventSenderProvider = eventSenderProvider;
  }

  @Override
  public EventHandler get() {
    return new EventHandler(eventFactoryProvider.get(), eventSenderProvider.get());
  }

  public static Factory<EventHandler> create(
      Provider<EventGenerationServiceFactory> eventFactoryProvider,
      Provider<EventSender> eventSenderProvider) {
    return new EventHandler_Factory(eventFactoryProvider, eventSenderProvider);
  }
}
